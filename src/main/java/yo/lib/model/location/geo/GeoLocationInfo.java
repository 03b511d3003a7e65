/*
 * Holds the two weather provider ids stored in the "geo" node of the favorite locations JSON;
 * LocationManager reads and writes that node through readJson and writeJson.
 */
package yo.lib.model.location.geo;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The location found by the device. Old options files kept the weather provider ids here.
 */
public class GeoLocationInfo {
	private String currentProviderId;
	private String forecastProviderId;

	/**
	 * Both fields are overwritten on each call, with whatever the node holds for the two
	 * attributes.
	 */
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
}
