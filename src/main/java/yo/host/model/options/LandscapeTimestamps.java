package yo.host.model.options;

import java.io.File;

import rs.lib.RsSystem;
import yo.lib.stage.landscape.LandscapeFileDownloadTask;
import yo.lib.stage.landscape.photo.PhotoLandscape;

public class LandscapeTimestamps {
	/**
	 * When a server landscape's download folder was last written, or 0 when it has none.
	 */
	public static long getTimestamp(String landscapeId) {
		File downloadDir = LandscapeFileDownloadTask.getDownloadDir(RsSystem.geti().getContext());
		return new File(downloadDir, PhotoLandscape.parseShortId(landscapeId)).lastModified();
	}
}
