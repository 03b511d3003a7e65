package yo.lib.stage.landscape;

import org.json.JSONObject;

import java.util.Date;

import rs.lib.json.JsonUtil;

/**
 * What this device keeps about a landscape: when it was unlocked, and whether it is new.
 */
public class LocalLandscapeInfo {
	private final LandscapeInfo info;
	private Date unlockTimestamp;
	private boolean isNew;

	LocalLandscapeInfo(LandscapeInfo info) {
		this.info = info;
	}

	void readJson(JSONObject o) {
		String timestamp = JsonUtil.getAttribute(o, "unlockTimestamp");
		unlockTimestamp = timestamp == null ? null : new Date(Long.parseLong(timestamp));
		isNew = "true".equals(JsonUtil.getAttribute(o, "new"));
	}

	void writeJson(JSONObject o) {
		if (unlockTimestamp != null) JsonUtil.setAttribute(o, "unlockTimestamp", Long.toString(unlockTimestamp.getTime()));
		if (isNew) JsonUtil.setAttribute(o, "new", "true");
	}

	public Date getUnlockTimestamp() {
		return unlockTimestamp;
	}

	/**
	 * An unlocked landscape is no longer new.
	 */
	public void setUnlockTimestamp(Date timestamp) {
		unlockTimestamp = timestamp;
		isNew = false;
		LandscapeInfoCollection.geti().onLocalChange.dispatch(info);
	}

	public boolean isNew() {
		return isNew;
	}
}
