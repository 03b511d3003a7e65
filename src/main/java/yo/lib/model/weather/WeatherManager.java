/*
 * Keeps the global current and forecast provider ids, read from and written to the options JSON,
 * and the fixed provider lists they are checked against. The constructor publishes the instance
 * for geti(). Stored ids are kept raw; the resolve methods pass them on only when they appear in
 * their type's list, and WeatherSettingsModel falls back to getDefaultProviderId.
 */
package yo.lib.model.weather;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

import rs.lib.json.JsonUtil;

/**
 * The global weather providers. "metar" serves current weather, "yrno" current weather and
 * forecast.
 */
public class WeatherManager {
	private static WeatherManager instance;

	private String currentProviderId;
	private String forecastProviderId;

	public WeatherManager() {
		instance = this;
	}

	public static WeatherManager geti() {
		return instance;
	}

	/**
	 * The providers of a type: "current" or "forecast".
	 */
	public static List<String> getProviderIds(String type) {
		// Any type other than "current" is treated as forecast: "current" gives metar then yrno,
		// everything else yrno alone.
		return "current".equals(type) ? Arrays.asList("metar", "yrno") : Arrays.asList("yrno");
	}

	public static String getProviderName(String id) {
		if ("metar".equals(id)) return "METAR";
		if ("yrno".equals(id)) return "Yr.no";
		// An unknown id is shown as it is.
		return id;
	}

	public String getDefaultProviderId(String type) {
		// The first entry: "metar" for "current", "yrno" for anything else.
		return getProviderIds(type).get(0);
	}

	public void readJson(JSONObject o) {
		currentProviderId = JsonUtil.getAttribute(o, "currentProviderId");
		forecastProviderId = JsonUtil.getAttribute(o, "forecastProviderId");
	}

	public void writeJson(JSONObject o) {
		JsonUtil.setAttribute(o, "currentProviderId", currentProviderId);
		JsonUtil.setAttribute(o, "forecastProviderId", forecastProviderId);
	}

	public String getCurrentProviderId() {
		return currentProviderId;
	}

	public void setCurrentProviderId(String id) {
		currentProviderId = id;
	}

	public String getForecastProviderId() {
		return forecastProviderId;
	}

	public void setForecastProviderId(String id) {
		forecastProviderId = id;
	}

	/**
	 * The chosen provider, or null when none is chosen or it serves no current weather.
	 */
	public String resolveCurrentProviderId() {
		// A stored "metar" or "yrno" resolves to itself; an unknown id or null gives null.
		return getProviderIds("current").contains(currentProviderId) ? currentProviderId : null;
	}

	public String resolveForecastProviderId() {
		// Only "yrno" passes, so a stored "metar" forecast id resolves to null.
		return getProviderIds("forecast").contains(forecastProviderId) ? forecastProviderId : null;
	}
}
