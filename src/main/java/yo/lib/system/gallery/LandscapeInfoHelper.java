package yo.lib.system.gallery;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeManifest;

/**
 * Reads a landscape file: a zip holding manifest.json ({"name": ...}) and photo.jpg.
 */
public class LandscapeInfoHelper {
	/**
	 * The info of the "file://" landscape, or null when its manifest can't be read.
	 */
	public LandscapeInfo loadInfo(String landscapeId) {
		LandscapeInfo info = new LandscapeInfo(landscapeId);
		byte[] bytes = readEntry(info.getLocalPath(), "manifest.json");
		if (bytes == null) return null;
		try {
			LandscapeManifest manifest = LandscapeManifest.fromJson(new JSONObject(new String(bytes, "UTF-8")));
			if (manifest == null) return null;
			info.setManifest(manifest);
			return info;
		} catch (JSONException | IOException e) {
			return null;
		}
	}

	/**
	 * The bytes of one entry of a landscape file, or null when unreadable.
	 */
	public static byte[] readEntry(String path, String name) {
		try {
			ZipFile zip = new ZipFile(path);
			try {
				ZipEntry entry = zip.getEntry(name);
				return entry == null ? null : readBytes(zip.getInputStream(entry));
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readBytes(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
