/*
 * Immutable station record. fromJson and toJson use the same "id", "name" and "type" attributes,
 * and fromJson gives null for a missing node or one without an id.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A weather station: its id, name and type ("metar" or "pws").
 */
public class StationInfo {
	private final String id;
	private final String name;
	private final String type;

	public StationInfo(String id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public static StationInfo fromJson(JSONObject o) {
		if (o == null || JsonUtil.getAttribute(o, "id") == null) return null;
		return new StationInfo(JsonUtil.getAttribute(o, "id"), JsonUtil.getAttribute(o, "name"), JsonUtil.getAttribute(o, "type"));
	}

	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		JsonUtil.setAttribute(o, "id", id);
		JsonUtil.setAttribute(o, "name", name);
		JsonUtil.setAttribute(o, "type", type);
		return o;
	}

	public String getId() {
		return id;
	}

	/**
	 * The id without its "pws:" prefix.
	 */
	public String getCleanId() {
		// A "pws:" prefix is cut, so "pws:ABC" gives "ABC"; ids without it come back unchanged.
		// The id must not be null.
		return id.startsWith("pws:") ? id.substring(4) : id;
	}

	public String getName() {
		return name;
	}
}
