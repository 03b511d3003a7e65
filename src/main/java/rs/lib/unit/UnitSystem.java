/*
 * Holds a system's id, its fixed default units and a separate mutable map of current units. The
 * current units are read from and written to JSON.
 */
package rs.lib.unit;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import rs.lib.json.JsonUtil;

/**
 * The unit chosen for each quantity.
 */
public class UnitSystem {
	private final String id;
	private final Map<String, String> defaults;
	private final HashMap<String, String> units = new HashMap<>();

	public UnitSystem(String id, Map<String, String> defaults) {
		this.id = id;
		this.defaults = defaults;
		units.putAll(defaults);
	}

	public String getId() {
		return id;
	}

	public void readJson(JSONObject o) {
		// Clearing first means a quantity absent from the JSON stays missing until apply() refills
		// it; keys other than the default quantities are ignored.
		units.clear();
		for (String quantity : defaults.keySet()) {
			String unit = JsonUtil.getAttribute(o, quantity);
			if (unit != null) units.put(quantity, unit);
		}
	}

	/**
	 * Writes only the units that are present; other keys in o are left as they are.
	 */
	public void writeJson(JSONObject o) {
		for (Map.Entry<String, String> entry : units.entrySet()) {
			JsonUtil.setAttribute(o, entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Quantities with no unit read take the system's default.
	 */
	public void apply() {
		for (Map.Entry<String, String> entry : defaults.entrySet()) {
			if (!units.containsKey(entry.getKey())) units.put(entry.getKey(), entry.getValue());
		}
	}
}
