package yo.lib.skyeraser.core;

import android.content.Context;

import java.io.File;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * The sky eraser's folders. Index 4 holds the photo landscape files; thumbnails live in the cache.
 */
public class SkyEraserFileCache {
	private final Context context;

	public SkyEraserFileCache(Context context) {
		this.context = context;
	}

	/**
	 * The folder for the given index under the app's files folder, made when missing.
	 */
	public String getDirPath(int index) {
		File dir = new File(new File(context.getFilesDir(), "sky_eraser"), String.valueOf(index));
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public File getThumbnailDir() {
		File dir = new File(context.getCacheDir(), "thumbnails");
		dir.mkdirs();
		return dir;
	}

	public File getThumbnailFile(LandscapeInfo info) {
		return new File(getThumbnailDir(), getThumbnailName(info));
	}

	/**
	 * The landscape's miniature: its thumbnail file.
	 */
	public File getFile(LandscapeInfo info) {
		return getThumbnailFile(info);
	}

	public static String getThumbnailName(LandscapeInfo info) {
		return new File(info.getLocalPath()).getName() + ".png";
	}
}
