package yo.lib.model.location;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import yo.lib.model.location.geo.GeoLocationInfo;

/**
 * Recent and favorite locations with the selected and home ids. The selected id is kept in the
 * recent locations node; the home id and the geo location info in the favorite locations node.
 */
public class LocationManager {
	public final Signal onChange = new Signal();

	private ArrayList<String> recentIds = new ArrayList<>();
	private ArrayList<String> favoriteIds = new ArrayList<>();
	private String homeId;
	private String selectedId;
	private final GeoLocationInfo geoLocationInfo = new GeoLocationInfo();

	public void readRecentLocationsJson(JSONObject o) {
		readRecentLocationsJson(o, true);
	}

	/**
	 * With readList false the list is left as it is, and only the selected id is read.
	 */
	public void readRecentLocationsJson(JSONObject o, boolean readList) {
		if (readList) recentIds = readIds(o);
		selectedId = LocationUtil.normalizeId(JsonUtil.getAttribute(o, "selectedId"));
	}

	public void readFavoriteLocationsJson(JSONObject o) {
		favoriteIds = readIds(o);
		homeId = LocationUtil.normalizeId(JsonUtil.getAttribute(o, "homeId"));
		geoLocationInfo.readJson(JsonUtil.findNode(o, "geo"));
	}

	public void writeRecentLocationsJson(JSONObject o) {
		writeIds(o, recentIds);
		JsonUtil.setAttribute(o, "selectedId", selectedId);
	}

	public void writeFavoriteLocationsJson(JSONObject o) {
		writeIds(o, favoriteIds);
		JsonUtil.setAttribute(o, "homeId", homeId);
		geoLocationInfo.writeJson(JsonUtil.ensureNode(o, "geo"));
	}

	private static ArrayList<String> readIds(JSONObject o) {
		ArrayList<String> ids = new ArrayList<>();
		JSONArray array = JsonUtil.getArray(o, "location", false);
		for (int i = 0; array != null && i < array.length(); i++) {
			String id = LocationUtil.normalizeId(JsonUtil.getAttribute(array.optJSONObject(i), "id"));
			if (id != null && !ids.contains(id)) ids.add(id);
		}
		return ids;
	}

	private static void writeIds(JSONObject o, List<String> ids) {
		JSONArray array = JsonUtil.getArray(o, "location", true);
		for (String id : ids) {
			JSONObject item = new JSONObject();
			JsonUtil.setAttribute(item, "id", id);
			array.put(item);
		}
	}

	/**
	 * A selected id that names no known location falls back to home, then to the first recent.
	 */
	public void apply() {
		if (selectedId == null || LocationInfoCollection.geti().get(selectedId) == null) {
			selectedId = homeId != null ? homeId : recentIds.isEmpty() ? null : recentIds.get(0);
		}
		onChange.dispatch(this);
	}

	public String getHomeId() {
		return homeId;
	}

	public String getSelectedId() {
		return selectedId;
	}

	public List<String> getRecentIds() {
		return recentIds;
	}

	public List<String> getFavoriteIds() {
		return favoriteIds;
	}

	/**
	 * "#home" stands for the home location.
	 */
	public String resolveId(String id) {
		if ("#home".equals(id)) return homeId;
		return LocationUtil.normalizeId(id);
	}

	public GeoLocationInfo getGeoLocationInfo() {
		return geoLocationInfo;
	}
}
