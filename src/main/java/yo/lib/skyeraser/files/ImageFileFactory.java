package yo.lib.skyeraser.files;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class ImageFileFactory {
	/**
	 * A new empty file in the cache's camera folder (shared by the app's FileProvider), or null.
	 */
	public static File create(Context context, String name, String ext) {
		File dir = new File(context.getCacheDir(), "camera");
		dir.mkdirs();
		File file = new File(dir, name + ext);
		try {
			file.createNewFile();
		} catch (IOException e) {
			return null;
		}
		return file;
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
