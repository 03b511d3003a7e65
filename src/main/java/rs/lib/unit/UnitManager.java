/*
 * Builds the three systems with their default units, picks the starting system from the device's
 * country, and stores itself as the static instance that geti() returns. HostModel's constructor
 * creates it.
 */
package rs.lib.unit;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The unit systems "us", "metric" and "custom" (a unit chosen per quantity) and the selected one.
 */
public class UnitManager {
	private static UnitManager instance;

	private final HashMap<String, UnitSystem> systems = new HashMap<>();
	private UnitSystem selected;

	public UnitManager() {
		Map<String, String> us = units("f", "in", "mph");
		Map<String, String> metric = units("c", "hpa", "mps");
		systems.put("us", new UnitSystem("us", us));
		systems.put("metric", new UnitSystem("metric", metric));
		// custom shares the metric defaults map but gets its own units copy, so changes to custom
		// leave metric unchanged.
		systems.put("custom", new UnitSystem("custom", metric));
		selected = systems.get(getDefaultId());
		instance = this;
	}

	private static Map<String, String> units(String temperature, String pressure, String windSpeed) {
		Map<String, String> map = new LinkedHashMap<>();
		map.put("temperature", temperature);
		map.put("pressure", pressure);
		map.put("wind_speed", windSpeed);
		return map;
	}

	public static UnitManager geti() {
		return instance;
	}

	public String getDefaultId() {
		// Country "US" gives "us"; any other country, e.g. "DE", gives "metric".
		return "US".equals(Locale.getDefault().getCountry()) ? "us" : "metric";
	}

	public UnitSystem getById(String id) {
		return systems.get(id);
	}

	/**
	 * An id that is not registered sets selected to null.
	 */
	public void select(String id) {
		selected = systems.get(id);
	}

	public UnitSystem getSelected() {
		return selected;
	}
}
