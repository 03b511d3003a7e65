package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * Opens the system's image picker (result code 3) or the landscape file picker (result code 1)
 * for its activity.
 */
public class PhotoPicker {
	/** The caller's last request, kept for it. */
	public int mode;

	private Activity activity;
	private PhotoPickerListener listener;
	private Uri initialFolder;

	public PhotoPicker(Activity activity) {
		this.activity = activity;
	}

	public void open() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, 3);
	}

	public void openLandscapes() {
		Intent intent = new Intent(activity, LandscapeFilePickerActivity.class);
		if (initialFolder != null) {
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialFolder);
		}
		activity.startActivityForResult(intent, 1);
	}

	public boolean isGalleryAvailable() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		return intent.resolveActivity(activity.getPackageManager()) != null;
	}

	/**
	 * The file picker starts at the folder of this "file://" landscape.
	 */
	public void selectFile(String id) {
		initialFolder = Uri.fromFile(new File(Uri.parse(id).getPath()).getParentFile());
	}

	public void setListener(PhotoPickerListener listener) {
		this.listener = listener;
	}

	public void release() {
		listener = null;
		activity = null;
	}

	public interface PhotoPickerListener {
	}
}
