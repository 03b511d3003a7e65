package yo.lib.stage.landscape;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A landscape: bundled ("com.yowindow..."), on the landscape server ("http...") or a photo
 * landscape file ("file://...").
 */
public class LandscapeInfo {
	private final String id;
	private LandscapeManifest manifest;
	private LocalLandscapeInfo localInfo;

	public LandscapeInfo(String id) {
		this.id = id;
	}

	public static boolean isServerLandscape(String id) {
		return id != null && id.startsWith("http");
	}

	public void readJson(JSONObject o) {
		LandscapeManifest manifest = LandscapeManifest.fromJson(JsonUtil.findNode(o, "manifest"));
		if (manifest != null) this.manifest = manifest;
		JSONObject local = JsonUtil.findNode(o, "local");
		if (local != null) getLocalInfo().readJson(local);
	}

	public void writeJson(JSONObject o) {
		JsonUtil.setAttribute(o, "id", id);
		if (manifest != null) JsonUtil.putNode(o, "manifest", manifest.toJson());
		if (localInfo != null) localInfo.writeJson(JsonUtil.ensureNode(o, "local"));
	}

	public String getId() {
		return id;
	}

	public LandscapeManifest getManifest() {
		return manifest;
	}

	public void setManifest(LandscapeManifest manifest) {
		this.manifest = manifest;
	}

	public boolean hasManifest() {
		return manifest != null;
	}

	/**
	 * Photo landscape files can be edited in the sky eraser.
	 */
	public boolean isEditable() {
		return id.startsWith("file://");
	}

	public LocalLandscapeInfo getLocalInfo() {
		if (localInfo == null) localInfo = new LocalLandscapeInfo(this);
		return localInfo;
	}

	/**
	 * The path of a landscape file, or null for other landscapes.
	 */
	public String getLocalPath() {
		return isEditable() ? id.substring("file://".length()) : null;
	}

	@Override
	public String toString() {
		return id;
	}
}
