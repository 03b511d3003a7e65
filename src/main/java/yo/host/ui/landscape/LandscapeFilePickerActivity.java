/*
 * Opens the system content picker once and sorts the result by MIME type. An image is returned as
 * its URI. Anything else is copied to a new zip and loaded as landscape info. If loading fails,
 * the copy is deleted and the activity finishes with no result set.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import yo.lib.skyeraser.core.SkyEraserFileCache;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.system.gallery.LandscapeInfoHelper;

/**
 * Lets the user pick a file. An image is handed back with "extra_is_image"; a landscape file is
 * copied into the photo landscape folder, registered and handed back as its "file://" id.
 */
public class LandscapeFilePickerActivity extends Activity {
	private static final int REQUEST_PICK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the picker is already open; launching it again would open a second one.
		if (savedInstanceState != null) return;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.putExtras(getIntent());
		startActivityForResult(intent, REQUEST_PICK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri uri = data == null ? null : data.getData();
		if (resultCode != RESULT_OK || uri == null) {
			finish();
			return;
		}
		String type = getContentResolver().getType(uri);
		if (type == null) {
			// When the resolver gives no type, the URI's extension decides, e.g. "a.jpg" gives
			// "image/jpeg".
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
		}
		if (type != null && type.startsWith("image/")) {
			Intent result = new Intent();
			result.setData(uri);
			result.putExtra("extra_is_image", true);
			setResult(RESULT_OK, result);
			finish();
			return;
		}
		// The file is named by the current time in milliseconds, so successive picks don't
		// overwrite each other.
		File file = new File(new SkyEraserFileCache(this).getDirPath(4), System.currentTimeMillis() + ".zip");
		LandscapeInfo info = null;
		try {
			byte[] bytes = LandscapeInfoHelper.readBytes(getContentResolver().openInputStream(uri));
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			info = new LandscapeInfoHelper().loadInfo("file://" + file.getAbsolutePath());
		} catch (IOException e) {
		}
		// info stays null after an IOException while copying, or when loadInfo returns null.
		if (info == null) {
			file.delete();
			finish();
			return;
		}
		LandscapeInfoCollection.geti().put(info);
		// Dispatched after put, so listeners find the landscape already in the collection.
		LandscapeInfoCollection.geti().onLocalChange.dispatch(info);
		setResult(RESULT_OK, new Intent().setData(Uri.parse(info.getId())));
		finish();
	}
}
