/*
 * A landscape's name, stored as the "name" attribute of a JSON object.
 */
package yo.lib.stage.landscape;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class LandscapeManifest {
	private final String name;

	public LandscapeManifest(String name) {
		this.name = name;
	}

	public static LandscapeManifest fromJson(JSONObject o) {
		String name = JsonUtil.getAttribute(o, "name");
		// No name means no manifest, so callers get null instead of an empty one.
		return name == null ? null : new LandscapeManifest(name);
	}

	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		JsonUtil.setAttribute(o, "name", name);
		return o;
	}

	public String getName() {
		return name;
	}
}
