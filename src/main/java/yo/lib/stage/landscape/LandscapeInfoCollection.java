package yo.lib.stage.landscape;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;

import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import yo.lib.landscapes.BuiltinLandscapes;

/**
 * Every known landscape by id. onLocalChange tells of a change to what is kept about one.
 */
public class LandscapeInfoCollection {
	private static LandscapeInfoCollection instance;

	public final Signal onLocalChange = new Signal();
	private final LinkedHashMap<String, LandscapeInfo> map = new LinkedHashMap<>();

	public LandscapeInfoCollection() {
		instance = this;
	}

	public static LandscapeInfoCollection geti() {
		return instance;
	}

	public LandscapeInfo get(String id) {
		return map.get(id);
	}

	public void put(LandscapeInfo info) {
		map.put(info.getId(), info);
	}

	public void readJson(JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			String id = JsonUtil.getAttribute(o, "id");
			if (id == null) continue;
			LandscapeInfo info = get(id);
			if (info == null) {
				info = new LandscapeInfo(id);
				put(info);
			}
			info.readJson(o);
		}
	}

	/**
	 * Bundled landscapes are left out: they are made anew at each start.
	 */
	public void writeJson(JSONArray array) {
		for (LandscapeInfo info : map.values()) {
			if (BuiltinLandscapes.isBuiltin(info.getId())) continue;
			JSONObject o = new JSONObject();
			info.writeJson(o);
			array.put(o);
		}
	}
}
