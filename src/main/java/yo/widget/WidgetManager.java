/*
 * Maps each widget id to the location id it shows, in insertion order, and reads and writes the
 * map as the "widget" array of objects with "id" and "locationId".
 */
package yo.widget;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import rs.lib.json.JsonUtil;

/**
 * The home screen widgets, each with the location it shows.
 */
public class WidgetManager {
	private final LinkedHashMap<String, String> locationIds = new LinkedHashMap<>();

	public void readJson(JSONObject o) {
		// Cleared first, so a read replaces the map and a missing array leaves it empty. When an
		// id appears twice, its last entry wins.
		locationIds.clear();
		JSONArray array = JsonUtil.getArray(o, "widget", false);
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject widget = array.optJSONObject(i);
			locationIds.put(JsonUtil.getAttribute(widget, "id"), JsonUtil.getAttribute(widget, "locationId"));
		}
	}

	public void writeJson(JSONObject o) {
		JSONArray array = JsonUtil.getArray(o, "widget", true);
		for (Map.Entry<String, String> entry : locationIds.entrySet()) {
			JSONObject widget = new JSONObject();
			JsonUtil.setAttribute(widget, "id", entry.getKey());
			JsonUtil.setAttribute(widget, "locationId", entry.getValue());
			array.put(widget);
		}
	}
}
