package yo.lib.stage.landscape;

import android.content.Context;

import java.io.File;

/**
 * Server landscapes are downloaded into one folder each, named by the landscape's short id.
 */
public class LandscapeFileDownloadTask {
	public static File getDownloadDir(Context context) {
		return new File(context.getFilesDir(), "downloads");
	}
}
