/*
 * Reads each field on demand from the "server" JSON node it wraps rather than copying it, so later
 * edits to that node show through the getters. LocationInfo writes the same node back in
 * writeJson.
 */
package yo.lib.model.location;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The "server" node of a location: its id, name, station, recommended providers and photo
 * landscapes.
 */
public class ServerLocationInfo {
	public static class LandscapeItem {
		public String name;
		public String shortId;
	}

	private final JSONObject json;

	public ServerLocationInfo(JSONObject json) {
		this.json = json;
	}

	public JSONObject getJson() {
		return json;
	}

	/**
	 * Normalized like every other location id, so a bare "123" becomes "gn:123".
	 */
	public String getId() {
		return LocationUtil.normalizeId(JsonUtil.getAttribute(json, "id"));
	}

	public String getName() {
		return JsonUtil.getAttribute(json, "name");
	}

	/**
	 * The station the server names for the location, or null.
	 */
	public StationInfo getStationInfo() {
		// "icao_id" is preferred over "icao"; either yields a "metar" station whose name comes
		// from "icao_name" and may be null.
		String id = JsonUtil.getAttribute(json, "icao_id");
		if (id == null) id = JsonUtil.getAttribute(json, "icao");
		if (id == null) return null;
		return new StationInfo(id, JsonUtil.getAttribute(json, "icao_name"), "metar");
	}

	public String getCurrentProviderId() {
		return JsonUtil.getAttribute(json, "currentProviderId");
	}

	public String getForecastProviderId() {
		return JsonUtil.getAttribute(json, "forecastProviderId");
	}

	public LandscapeItem[] getLandscapeItems() {
		// Returns null when the "landscapes/l" path is absent, otherwise one item per array
		// element in the same order.
		JSONArray array = JsonUtil.findArray(json, "landscapes/l");
		if (array == null) return null;
		LandscapeItem[] items = new LandscapeItem[array.length()];
		for (int i = 0; i < items.length; i++) {
			JSONObject o = array.optJSONObject(i);
			items[i] = new LandscapeItem();
			items[i].name = JsonUtil.getAttribute(o, "name");
			items[i].shortId = JsonUtil.getAttribute(o, "id");
		}
		return items;
	}
}
