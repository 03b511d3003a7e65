package yo.lib.system.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import yo.lib.skyeraser.core.SkyEraserFileCache;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Makes the PNG thumbnail of a landscape file from its photo.
 */
public class LandscapeThumbnailHelper {
	private final File dir;

	public LandscapeThumbnailHelper(File dir) {
		this.dir = dir;
	}

	/**
	 * The thumbnail written, or null when the photo can't be read or the file written.
	 */
	public File createThumbnail(String localPath, LandscapeInfo info, int width, int height) {
		byte[] photo = LandscapeInfoHelper.readEntry(localPath, "photo.jpg");
		if (photo == null) return null;
		Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
		if (bitmap == null) return null;
		Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, width, height, true);
		File file = new File(dir, SkyEraserFileCache.getThumbnailName(info));
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return null;
		}
		return file;
	}
}
