/*
 * Holds one location: the server's "server" node plus the user's own name, landscape, station and
 * weather providers, all read from and written to one JSON entry. Each setter stores its value and
 * then dispatches once on the shared LocationInfoCollection.onChange. Plain getters return the
 * user's value as stored, while getName and resolveLandscapeId fall back to the server's name or
 * the default landscape.
 */
package yo.lib.model.location;

import android.text.TextUtils;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.lib.stage.landscape.LandscapeManager;

/**
 * A location: the server's data and what the user set for it. A change is handed on through
 * LocationInfoCollection.onChange.
 */
public class LocationInfo {
	private ServerLocationInfo serverInfo;
	private String landscapeId;
	private String name;
	private boolean demo;
	private StationInfo stationInfo;
	private String currentProviderId;
	private String forecastProviderId;

	public LocationInfo(ServerLocationInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	/**
	 * Returns false when the entry has no server id.
	 */
	public boolean readJson(JSONObject o) {
		// An entry without a server id is rejected before any field is assigned, so a failed read
		// leaves the object as it was.
		JSONObject server = JsonUtil.getNode(o, "server", false);
		if (JsonUtil.getAttribute(server, "id") == null) return false;
		serverInfo = new ServerLocationInfo(server);
		landscapeId = JsonUtil.getAttribute(o, "landscape");
		name = JsonUtil.getAttribute(o, "name");
		// Only the exact string "true" sets demo, and writeJson writes the attribute only when
		// demo is true, so false round-trips as absent.
		demo = "true".equals(JsonUtil.getAttribute(o, "demo"));
		// StationInfo.fromJson gives null for a missing node or one without an id, so stationInfo
		// is null when none was saved.
		stationInfo = StationInfo.fromJson(JsonUtil.findNode(o, "station"));
		currentProviderId = JsonUtil.getAttribute(o, "currentProviderId");
		forecastProviderId = JsonUtil.getAttribute(o, "forecastProviderId");
		return true;
	}

	public void writeJson(JSONObject o) {
		JsonUtil.putNode(o, "server", serverInfo.getJson());
		JsonUtil.setAttribute(o, "landscape", landscapeId);
		JsonUtil.setAttribute(o, "name", name);
		if (demo) JsonUtil.setAttribute(o, "demo", "true");
		if (stationInfo != null) JsonUtil.putNode(o, "station", stationInfo.toJson());
		JsonUtil.setAttribute(o, "currentProviderId", currentProviderId);
		JsonUtil.setAttribute(o, "forecastProviderId", forecastProviderId);
	}

	public String getId() {
		// The id is the server's normalized one: a stored bare number "123" reads as "gn:123", the
		// same key the collection uses.
		return serverInfo.getId();
	}

	/**
	 * The name the user gave, else the server's.
	 */
	public String getName() {
		return name != null ? name : serverInfo.getName();
	}

	public ServerLocationInfo getServerInfo() {
		return serverInfo;
	}

	/**
	 * The station the user chose, or null.
	 */
	public StationInfo getStationInfo() {
		return stationInfo;
	}

	public void setStationInfo(StationInfo stationInfo) {
		this.stationInfo = stationInfo;
		changed();
	}

	public String getLandscapeId() {
		return landscapeId;
	}

	public void setLandscapeId(String landscapeId) {
		this.landscapeId = landscapeId;
		changed();
	}

	/**
	 * The location's own landscape, else the default landscape.
	 */
	public String resolveLandscapeId() {
		// Null, "" and "#global" all mean the location follows the default landscape, which itself
		// falls back to the bundled village.
		if (!TextUtils.isEmpty(landscapeId) && !"#global".equals(landscapeId)) return landscapeId;
		return LandscapeManager.geti().getFavoriteLandscapes().resolveDefaultId();
	}

	public String getCurrentProviderId() {
		return currentProviderId;
	}

	public void setCurrentProviderId(String providerId) {
		currentProviderId = providerId;
		changed();
	}

	public String getForecastProviderId() {
		return forecastProviderId;
	}

	public void setForecastProviderId(String providerId) {
		forecastProviderId = providerId;
		changed();
	}

	/**
	 * Goes through geti(), so a collection must have been constructed before any setter is called.
	 */
	private void changed() {
		LocationInfoCollection.geti().onChange.dispatch(this);
	}
}
