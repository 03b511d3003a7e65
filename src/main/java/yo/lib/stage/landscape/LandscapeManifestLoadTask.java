/*
 * Fetches a server landscape's manifest over HTTP. When a name is parsed, it sets the manifest on
 * that landscape's LandscapeInfo, creating and adding the info if the collection lacks it, and
 * dispatches onLocalChange. While running, the task sits in LandscapeManager's pending map under
 * its id, so findPendingManifestLoadTask can return it.
 */
package yo.lib.stage.landscape;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import rs.lib.RsLog;
import rs.lib.json.JsonUtil;
import rs.lib.task.ResultTask;
import rs.lib.task.TaskEvent;
import yo.lib.stage.landscape.photo.PhotoLandscape;
import yo.lib.system.gallery.LandscapeInfoHelper;

/**
 * Loads a server landscape's manifest from the landscape server and sets it on its LandscapeInfo.
 */
public class LandscapeManifestLoadTask extends ResultTask<LandscapeManifest> {
	private final String landscapeId;

	public LandscapeManifestLoadTask(String landscapeId) {
		this.landscapeId = landscapeId;
	}

	@Override
	public void start() {
		// It is registered before super.start(), so it can be found from the moment it starts.
		LandscapeManager.geti().pendingManifestLoadTasks.put(landscapeId, this);
		super.start();
	}

	@Override
	protected void doRun() {
		String url = PhotoLandscape.composeManifestUrl(PhotoLandscape.parseShortId(landscapeId));
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				byte[] bytes = LandscapeInfoHelper.readBytes(connection.getInputStream());
				setResult(LandscapeManifest.fromJson(JsonUtil.parse(new String(bytes, "UTF-8"))));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// A failure only logs and leaves no result, which doFinish treats as nothing loaded.
			RsLog.error("manifest load failed, " + url + ", " + e);
		}
	}

	@Override
	protected void doFinish(TaskEvent event) {
		// The task leaves the pending map whatever the outcome.
		LandscapeManager.geti().pendingManifestLoadTasks.remove(landscapeId);
		if (getResult() == null) return;
		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
		LandscapeInfo info = collection.get(landscapeId);
		if (info == null) {
			info = new LandscapeInfo(landscapeId);
			collection.put(info);
		}
		info.setManifest(getResult());
		collection.onLocalChange.dispatch(info);
	}
}
