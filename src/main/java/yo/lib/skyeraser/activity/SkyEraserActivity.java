/*
 * Loads photo bytes either from an existing landscape's zip, when "extra_landscape_id" is set, or
 * from the intent's data Uri, and shows them. On Save it writes a zip holding manifest.json and
 * photo.jpg, registers or updates the LandscapeInfo in the shared collection, makes a thumbnail
 * and dispatches onLocalChange. It then deletes the source if "param_remove_source" is true, and
 * returns the landscape id as the result Uri with "param_landscape_updated" and any "extra_params"
 * bundle.
 */
package yo.lib.skyeraser.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rs.lib.locale.Translator;
import yo.app.R;
import yo.lib.skyeraser.core.SkyEraserFileCache;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManifest;
import yo.lib.system.gallery.LandscapeInfoHelper;
import yo.lib.system.gallery.LandscapeThumbnailHelper;

/**
 * Shows a photo and saves it as a photo landscape file: a zip of manifest.json and photo.jpg in
 * the photo landscape folder. Opened with ACTION_OPEN_NEW_PHOTO and a photo Uri, or by
 * createEditIntent() on a photo landscape, which saving rewrites.
 */
public class SkyEraserActivity extends AppCompatActivity {
	private static final String EXTRA_LANDSCAPE_ID = "extra_landscape_id";
	/**
	 * The thumbnail is 256 by 192 pixels, a 4:3 shape.
	 */
	private static final int THUMBNAIL_WIDTH = 256;
	private static final int THUMBNAIL_HEIGHT = 192;

	/** Null for a new photo. */
	private String landscapeId;
	/** The manifest of the edited landscape. */
	private LandscapeManifest manifest;
	private byte[] photo;

	public static Intent createEditIntent(Context context, String landscapeId) {
		Intent intent = new Intent(context, SkyEraserActivity.class);
		intent.putExtra(EXTRA_LANDSCAPE_ID, landscapeId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sky_eraser_activity);
		setTitle(Translator.translate("Photo landscape"));

		// The extra decides the mode: present means edit, and save rewrites that file; absent
		// means a new photo and a new file.
		landscapeId = getIntent().getStringExtra(EXTRA_LANDSCAPE_ID);
		if (landscapeId != null) {
			LandscapeInfo info = new LandscapeInfoHelper().loadInfo(landscapeId);
			if (info != null) {
				manifest = info.getManifest();
				// If the info can't be loaded, photo stays null and the check below closes the
				// activity.
				photo = LandscapeInfoHelper.readEntry(info.getLocalPath(), "photo.jpg");
			}
		} else {
			try {
				// A read failure leaves photo null; the check below then shows the error toast.
				photo = LandscapeInfoHelper.readBytes(getContentResolver().openInputStream(getIntent().getData()));
			} catch (IOException e) {
			}
		}
		if (photo == null) {
			Toast.makeText(this, Translator.translate("Error"), Toast.LENGTH_SHORT).show();
			finish();
			// Returning after finish() keeps the rest of onCreate from decoding a null array.
			return;
		}

		((ImageView) findViewById(R.id.photo)).setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		SkyEraserFileCache cache = new SkyEraserFileCache(this);
		String id = landscapeId;
		if (id == null) {
			id = "file://" + new File(cache.getDirPath(4), System.currentTimeMillis() + ".zip").getAbsolutePath();
			manifest = new LandscapeManifest(Translator.translate("Photo landscape") + " " + DateFormat.getDateTimeInstance().format(new Date()));
		}
		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
		// An existing info is reused, so the collection keeps one entry per id.
		LandscapeInfo info = collection.get(id);
		if (info == null) {
			info = new LandscapeInfo(id);
			collection.put(info);
		}
		// The info carries the same manifest that goes into the zip.
		info.setManifest(manifest);
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(info.getLocalPath()));
			try {
				// manifest.json goes first, then photo.jpg, the entry the edit path reads back
				// with readEntry.
				out.putNextEntry(new ZipEntry("manifest.json"));
				out.write(manifest.toJson().toString().getBytes("UTF-8"));
				out.putNextEntry(new ZipEntry("photo.jpg"));
				out.write(photo);
			} finally {
				// Closing in finally also finishes the zip, and runs even when a write throws.
				out.close();
			}
		} catch (IOException e) {
			Toast.makeText(this, Translator.translate("Error"), Toast.LENGTH_SHORT).show();
			return;
		}
		// The thumbnail is rendered from the file just written.
		new LandscapeThumbnailHelper(cache.getThumbnailDir()).createThumbnail(info.getLocalPath(), info, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
		collection.onLocalChange.dispatch(info);

		// An edit intent from createEditIntent has no data Uri, so nothing is deleted then.
		Uri source = getIntent().getData();
		if (source != null && getIntent().getBooleanExtra("param_remove_source", false)) {
			// "file" Uris are deleted through the file system, any other scheme through the
			// ContentResolver.
			if ("file".equals(source.getScheme())) {
				new File(source.getPath()).delete();
			} else {
				getContentResolver().delete(source, null, null);
			}
		}

		Intent result = new Intent();
		result.setData(Uri.parse(id));
		result.putExtra("param_landscape_updated", true);
		Bundle params = getIntent().getBundleExtra("extra_params");
		if (params != null) result.putExtra("extra_params", params);
		setResult(RESULT_OK, result);
		finish();
	}
}
