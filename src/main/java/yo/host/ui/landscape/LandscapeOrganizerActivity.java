/*
 * Lets the user pick the landscape to show, either from a grid of bundled landscapes (with an
 * optional "Default" entry) or from photo landscape cards, or make a new one from a camera shot or
 * a chosen photo through the sky eraser editor, and returns the choice to the caller as an
 * activity result. onCreate reads the launch extras and builds both pickers. Camera, photo and
 * landscape-file flows leave through startActivityForResult, and onActivityResult routes each
 * answer to a handler. Each handler that finds a usable landscape ends in finishWithResult, which
 * also saves the shared LandscapeBindingController. Storage access is gated by PermissionRequest.
 * A discovery hint popup over the menu buttons is shown only after the menu views exist and the
 * screen is laid out.
 */
package yo.host.ui.landscape;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import rs.lib.AppServices;
import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Translator;
import rs.lib.util.Check;
import rs.lib.util.PermissionUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.PhotoLandscapeTracker;
import yo.host.model.options.SkyEraserParams;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.SkyEraserFileCache;
import yo.lib.skyeraser.files.ImageFileFactory;
import yo.lib.skyeraser.ui.hint.HintAnimator;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

public class LandscapeOrganizerActivity extends AppCompatActivity {
	// Request and result codes used with startActivityForResult() and requestPermissions()
	private static final int REQUEST_OPEN_LANDSCAPE = 1;
	private static final int REQUEST_OPEN_CAMERA = 2;
	private static final int REQUEST_OPEN_PHOTO = 3;
	private static final int REQUEST_OPEN_PHOTO_IN_SKY_ERASER = 8;
	private static final int REQUEST_OPEN_EDITOR = 15;
	/**
	 * Permission request codes go to requestPermissions, a separate channel from the activity
	 * request codes above, so the value 1 here does not clash with REQUEST_OPEN_LANDSCAPE.
	 */
	private static final int YOW_LANDSCAPE_PROJECT_READ_EXTERNAL_STORAGE = 1;
	private static final int PHOTO_PROJECT_READ_EXTERNAL_STORAGE = 2;
	/**
	 * Passed as a result code to the caller, not a request code; finishWithResult may still
	 * replace it with RESULT_OK.
	 */
	private static final int RESULT_GET_FULL_VERSION_REQUESTED = 11;

	/**
	 * Menu item views looked up after the menu is created; they stay null until then, and
	 * updateHint waits for photosMenuView.
	 */
	private View cameraMenuView;
	private View photosMenuView;
	/**
	 * Non-null exactly while the discovery hint is showing; the dismiss listener clears it, and
	 * back presses and updateHint test it.
	 */
	private PopupWindow hintPopup;
	/**
	 * Bundle key under which lastResultIntent survives instance state saving.
	 */
	private String lastResultKey = "extra_last_result";
	private Intent lastResultIntent;
	private GridView gridView;
	private ArrayList<LandscapeItem> landscapeItems;
	private LandscapeAdapter landscapeAdapter;
	private boolean photosMenuEnabled = false;
	private boolean landscapeUnlocked;
	private boolean editEnabled;
	private String resolvedLocationId;
	private boolean cameraMenuEnabled = true;
	/**
	 * Sent back as extra_landscape_modified; set whenever a pick or an edit changes the landscape.
	 */
	private boolean landscapeModified;
	private PhotoPicker photoPicker;
	private Button editButton;
	private boolean discoveryEnabled;
	/**
	 * Target Uri handed to the camera app; kept in instance state because this activity may be
	 * recreated before the camera answers.
	 */
	private Uri pictureUri;
	private boolean openGalleryOnStart;
	/**
	 * The PermissionRequest waiting for the system dialog; onRequestPermissionsResult routes the
	 * answer to it when request codes match.
	 */
	private PermissionRequest pendingPermissionRequest;
	private View rootView;
	private PhotoLandscapeCardController landscapePicker;
	private LandscapeBindingController landscapeController;
	private LocationInfo locationInfo;
	private HintAnimator galleryHintAnimator;
	private HintAnimator cameraHintAnimator;

	/**
	 * Reads the launch extras, builds the grid items in order (optional Default entry first, then
	 * each id from "ids"), and wires the grid, the photo cards and the controller so any pick
	 * finishes the activity with that landscape.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();

		ArrayList<String> ids = intent.getStringArrayListExtra("ids");
		String landscapeId = intent.getStringExtra("selectedLandscapeId");
		this.resolvedLocationId = intent.getStringExtra("resolvedLocationId");
		boolean showDefaultLandscape = this.getIntent().getBooleanExtra("extra_show_default_landscape", false);

		this.photosMenuEnabled = this.getIntent().getBooleanExtra("openEnabled", true);

		this.editEnabled = this.getIntent().getBooleanExtra("extra_edit_enabled", false);
		boolean showNew = this.getIntent().getBooleanExtra("extra_show_new", false);
		this.discoveryEnabled = this.getIntent().getBooleanExtra("extra_gallery_and_camera_buttons_discovery", false);
		if (discoveryEnabled) {
			AppServices.getInstance().analytics.logEvent("lo_discovery_create", new Bundle());
		}
		this.cameraMenuEnabled = this.getIntent().getBooleanExtra("extra_open_camera_enabled", true);

		this.setContentView(R.layout.landscape_organizer_layout);
		this.landscapeController = new LandscapeBindingController();
		this.landscapeController.setLandscapeId(landscapeId);
		this.landscapeController.init(this);
		// Keeps grid and card selection, and the edit button, in step whenever the controller's
		// landscape changes.
		this.landscapeController.landscapeChanged.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				updateSelectedLandscape();
			}
		});

		if (DeviceConfig.portraitOnly) {
			if (Build.VERSION.SDK_INT < 18) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

			}
		}

		rootView = findViewById(R.id.landscape_organizer_layout);

		this.openGalleryOnStart = this.getIntent().getBooleanExtra("extra_open_gallery", false);

		if (DeviceConfig.portraitOnly) {
			ActionBar actionBar = this.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}

		this.setTitle(Translator.translate("Landscapes"));

		this.photoPicker = new PhotoPicker(this);

		this.editButton = (Button) findViewById(R.id.edit);
		this.editButton.setVisibility(this.editEnabled ? View.VISIBLE : View.GONE);
		this.editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openEditor();
			}
		});
		this.editButton.setText(Translator.translate("Edit Landscape"));

		ArrayList<LandscapeItem> landscapeItems = new ArrayList<LandscapeItem>();

		// The Default entry resolves the location's landscape, falling back to a fixed bundled id,
		// so its title can name what "default" currently means.
		if (resolvedLocationId != null && showDefaultLandscape) {
			this.locationInfo = LocationInfoCollection.geti().get(this.resolvedLocationId);
			String defaultLandscapeId = locationInfo.resolveLandscapeId();
			if (defaultLandscapeId == null)
				defaultLandscapeId = LandscapeInfoCollection.geti().get("com.yowindow.village").getId();
			Check.notNull(defaultLandscapeId, "landscapeId can NOT be null");
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(defaultLandscapeId);
			String title;
			if (landscapeInfo != null && landscapeInfo.getManifest() != null)
				title = Translator.translate("Default") + " (" + Translator.translate(landscapeInfo.getManifest().getName()) + ")";
			else
				title = Translator.translate("Default");
			landscapeItems.add(new LandscapeItem(title, defaultLandscapeId, true));
		}

		if (landscapeId != null && landscapeId.startsWith("file://")) {
			photoPicker.selectFile(landscapeId);
		}

		if (ids != null) {
			for (String id : ids) {
				LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
				String name = Translator.translate(info.getManifest().getName());
				// Demo landscapes keep their id but get a translated "(Demo)" suffix on the title.
				if (Host.getInstance().getModel().getLicenseManager().isDemoLandscape(id))
					name += " (" + Translator.translate("Demo") + ")";
				landscapeItems.add(new LandscapeItem(name, info.getId()));
			}
		}

		this.landscapeItems = landscapeItems;

		this.gridView = (GridView) findViewById(R.id.grid);
		this.gridView.setEmptyView(findViewById(R.id.emptyResults));
		this.landscapeAdapter = new LandscapeAdapter(this, this.landscapeItems);
		final String selected = landscapeId;
		this.landscapeAdapter.changed.add(new EventListener() {

			@Override
			public void onEvent(Event e) {
				if (landscapePicker != null)
					landscapePicker.reloadItems();
			}
		});

		// Posted so it runs after layout, when the grid has a real width; the grid shows two
		// columns, so a 720 px wide grid gives 360 px columns.
		this.gridView.post(new Runnable() {
			public void run() {
				int columnWidth = LandscapeOrganizerActivity.this.gridView.getWidth() / 2;
				landscapeAdapter.setColumnWidth(columnWidth);
				gridView.setAdapter(landscapeAdapter);
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent,
									   View view,
									   int position, long id) {
						LandscapeItem item = (LandscapeItem) landscapeAdapter.getItem(position);
						String selectedLandscapeId = item.landscapeId;
						// The Default entry is returned as a null id, letting the caller fall back
						// to the location's own landscape rather than pinning the resolved id.
						if (item.isDefault)
							selectedLandscapeId = null;
						view.setActivated(false);
						view.setPressed(false);
						landscapeController.setLandscapeId(selectedLandscapeId);
						landscapeModified = true;
						LandscapeOrganizerActivity.this.finishWithLandscape(selectedLandscapeId, null);
					}
				});
				gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
				landscapeAdapter.setSelectedPosition(indexOfLandscape(selected));
			}
		});

		this.landscapePicker = new PhotoLandscapeCardController();
		this.landscapePicker.setLocation(landscapeController.getLocation());
		this.landscapePicker.setSelectListener(new PhotoLandscapeCardController.SelectListener() {
			@Override
			public void onLandscapeSelected(String landscapeId, String entry, boolean unlocked) {
				landscapeUnlocked = unlocked;
				landscapeController.setLandscapeId(landscapeId);
				landscapeModified = true;
				LandscapeOrganizerActivity.this.finishWithLandscape(landscapeId, entry);
			}
		});
		this.landscapePicker.setFullVersionListener(new PhotoLandscapeCardController.FullVersionListener() {
			@Override
			public void onGetFullVersion() {
				LandscapeOrganizerActivity.this.finishWithResult(null, null, RESULT_GET_FULL_VERSION_REQUESTED);
			}
		});
		// Thumbnails are 126 dp square, converted to pixels for this screen.
		int thumbSize = LayoutUtils.convertDipToPixels(this, 126);
		this.landscapePicker.setThumbSize(thumbSize, thumbSize);
		this.landscapePicker.setSelectedId(landscapeId);
		if (!TextUtils.isEmpty(this.resolvedLocationId)) {
			this.landscapePicker.setLocationId(this.resolvedLocationId);
		}
		this.landscapePicker.init(this);
		// showNew scrolls the cards to the newest landscape; otherwise they scroll to the one
		// passed in.
		if (showNew) {
			this.landscapePicker.scrollToNew();
		} else {
			this.landscapePicker.scrollToSelected();
		}

	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		if(Build.VERSION.SDK_INT >= 11) {
			return super.onCreateView(parent, name, context, attrs);
		} else {
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		// The listener is cleared before release so no callback reaches this activity while it is
		// being destroyed.
		if (this.photoPicker != null) {
			this.photoPicker.setListener(null);
			this.photoPicker.release();
			this.photoPicker = null;
		}
		if (this.landscapePicker != null) {
			landscapePicker.onDestroy();
			this.landscapePicker = null;
		}

		super.onDestroy();
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
		} else if (item.getItemId() == R.id.menu_photos) {
			browseForPhoto();
		} else if (item.getItemId() == R.id.menu_camera) {
			openCamera();
		} else if (item.getItemId() == R.id.menu_gallery) {
			browseForLandscape();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// On devices flagged noOptionsMenu nothing is inflated, so the menu views stay null and
		// the discovery hint never shows.
		if(DeviceConfig.noOptionsMenu) return super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.landscape_organizer_menu, menu);
		boolean isReadPermissionGranted = PermissionUtil.isGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		menu.findItem(R.id.menu_photos).setVisible(this.photosMenuEnabled);
		menu.findItem(R.id.menu_camera).setVisible(this.cameraMenuEnabled);
		// The gallery item stays visible while read permission is missing so tapping it can
		// trigger the permission request; once granted it shows only if the picker reports a
		// gallery.
		menu.findItem(R.id.menu_gallery).setVisible(!isReadPermissionGranted || photoPicker.isGalleryAvailable());

		// Posted because the action-bar views for the new items do not exist until the menu has
		// been laid out.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				photosMenuView = findViewById(R.id.menu_photos);
				cameraMenuView = findViewById(R.id.menu_camera);
				updateHint();
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The first back press only closes the hint. Otherwise the controller is saved, the photo
	 * cards may consume the press, and else the activity finishes as cancelled.
	 */
	public void onBackPressed() {
		if (hintPopup != null) {
			hintPopup.dismiss();
			hintPopup = null;
			return;
		}
		landscapeController.saveIfChanged();
		if (this.landscapePicker != null && this.landscapePicker.onBackPressed())
			return;

		this.finishWithResult(null, null, RESULT_CANCELED);
	}

	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}


	/**
	 * Bundled ids (by prefix) select a grid cell and clear the card selection; any other id
	 * selects a card and clears the grid, so only one picker shows a selection.
	 */
	private void updateSelectedLandscape () {
		String landscapeId = landscapeController.getLandscapeId();
		if (landscapeId.startsWith("com.yowindow")) {
			landscapePicker.setSelectedId(null);
			landscapeAdapter.setSelectedPosition(indexOfLandscape(landscapeId));
			landscapeAdapter.notifyDataSetChanged();
		}
		else {
			landscapePicker.setSelectedId(landscapeId);
			landscapeAdapter.setSelectedPosition(-1);
			landscapeAdapter.notifyDataSetChanged();
		}
		LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
		editButton.setEnabled(info.isEditable());
	}

	/**
	 * Returns the first matching grid position, comparing ids case-insensitively; a null id
	 * matches the Default entry. With items [Default(a), a, b], both null and "a" give 0 because
	 * Default comes first; an unknown id gives -1.
	 */
	private int indexOfLandscape(String landscapeId) {
		for (int i = 0; i < landscapeItems.size(); i++) {
			LandscapeItem item = landscapeItems.get(i);
			if (item.isDefault && (landscapeId == null))
				return i;
			if (item.landscapeId.equalsIgnoreCase(landscapeId))
				return i;
		}
		return -1;
	}

	private void openPhotoPicker() {
		this.photoPicker.mode = 3;
		this.photoPicker.open();
	}

	/**
	 * Does nothing when no app can take pictures. The output Uri is stored in pictureUri so
	 * handleCameraResult can find the shot.
	 */
	private void openCamera() {
		if (discoveryEnabled) {
			FirebaseAnalytics fa = AppServices.getInstance().analytics;
			fa.logEvent("lo_discovery_open_camera", new Bundle());
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(getPackageManager()) != null) {
			if (Build.VERSION.SDK_INT < 24) {
				File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				File photoFile = new File(picturesDir, createCameraFileName() + ".jpg");
				pictureUri = Uri.fromFile(photoFile);
			} else {
				File photoFile = createCameraFile();
				if (photoFile == null) {
					Toast.makeText(this, Translator.translate("Error"), Toast.LENGTH_SHORT).show();
					return;
				}
				pictureUri = FileProvider.getUriForFile(this, "yo.app.fileprovider", photoFile);
			}
			if (pictureUri == null) {
				Toast.makeText(this, Translator.translate("Error"), Toast.LENGTH_SHORT).show();
				return;
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
			startActivityForResult(intent, REQUEST_OPEN_CAMERA);
		}
	}

	private String createCameraFileName() {
		// Names carry the time to the second, so two shots within the same second get the same
		// name.
		return "camera_landscape_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	}

	private File createCameraFile() {
		return ImageFileFactory.create(this, createCameraFileName(), ".jpg");
	}

	/**
	 * Edits the landscape given in the launch extra extra_current_landscape, not the one picked
	 * here; without that extra the button does nothing.
	 */
	private void openEditor() {
		Bundle bundle = this.getIntent().getExtras();
		String currentLandscapeId = bundle.getString("extra_current_landscape", null);
		if (TextUtils.isEmpty(currentLandscapeId)) return;
		Intent intent = SkyEraserActivity.createEditIntent(this, currentLandscapeId);
		startActivityForResult(intent, REQUEST_OPEN_EDITOR);
	}

	/**
	 * One grid cell: a translated title plus the landscape id; isDefault marks the entry that is
	 * sent back as a null id.
	 */
	public static class LandscapeItem {
		public String title;
		public String landscapeId;

		private boolean isDefault;

		public LandscapeItem(String title, String landscapeId) {
			this.title = title;
			this.landscapeId = landscapeId;
		}

		public LandscapeItem(String title, String landscapeId, boolean isDefault) {
			this(title, landscapeId);
			this.isDefault = isDefault;
		}

		public String toString() {
			return this.title;
		}

		/**
		 * True for ids with the bundled-landscape prefix; a null id is never bundled.
		 */
		public boolean isBundled() {
			return landscapeId != null && landscapeId.startsWith("com.yowindow");
		}

	}

	private void finishWithLandscape(String landscapeId, String landscapeTitle) {
		finishWithResult(landscapeId, landscapeTitle, RESULT_OK);
	}

	/**
	 * Packs the choice and the flags into the result, saves the controller and finishes. With a
	 * null id and a changed controller the result becomes RESULT_OK carrying the controller's id,
	 * so even a back press or a full-version request reports the change.
	 */
	private void finishWithResult(String landscapeId, String landscapeTitle, int resultCode) {
		Intent intent = new Intent();
		intent.setClass(this, LandscapeOrganizerActivity.class);
		intent.putExtra("selectedLandscapeId", landscapeId);
		intent.putExtra("extra_landscape_name", landscapeTitle);
		intent.putExtra("extra_landscape_modified", this.landscapeModified);
		intent.putExtra("extra_landscape_unlocked", this.landscapeUnlocked);
		intent.putExtra("extra_gallery_and_camera_buttons_discovery", this.discoveryEnabled);
		if (landscapeId == null && landscapeController.isChanged()) {
			intent.putExtra("extra_landscape_modified", true);
			intent.putExtra("selectedLandscapeId", landscapeController.getLandscapeId());
			this.setResult(RESULT_OK, intent);
		} else {
			this.setResult(resultCode, intent);
		}
		landscapeController.save();
		this.finish();
	}

	/**
	 * Inner class so it can use the activity's permission calls and the pendingPermissionRequest
	 * field; onGranted runs only once access is held.
	 */
	private class PermissionRequest {
		public int requestCode;
		public Runnable onGranted;
		private final Activity activity;
		private final String permission;
		private final String rationale;

		public PermissionRequest(Activity _activity, int _request, Runnable _onGranted, String permission, String rationale) {
			activity = _activity;
			requestCode = _request;
			onGranted = _onGranted;
			this.permission = permission;
			this.rationale = rationale;
		}

		@SuppressLint("NewApi")
		public void request () {
			// Runtime permissions exist only from API 23, so older versions run onGranted at once;
			// otherwise the request registers itself as pending before asking.
			if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				pendingPermissionRequest = this;
				requestPermissions(new String[]{permission}, requestCode);
			} else {
				onGranted.run();
			}
		}

		private void onRequestResult(String[] permissions, int[] grantResults) {
			pendingPermissionRequest = null;
			// Only the first result is checked, since each request asks for a single permission.
			boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (!granted) {
				showRationale();
				return;
			}
			// The menu is rebuilt first because the gallery item's visibility depends on the
			// permission.
			refreshOptionsMenu();
			onGranted.run();
		}

		/**
		 * Shown after a refusal; Retry calls request() again, which shows the system dialog anew
		 * or runs onGranted if access came in the meantime.
		 */
		private void showRationale() {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			String title = Translator.translate(Translator.translate("Landscapes"));
			builder
				.setMessage(Translator.translate(rationale))
				.setCancelable(true)
				.setTitle(title)
				.setNegativeButton(Translator.translate("Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Just cancel.
					}
				})
				.setPositiveButton(Translator.translate("Retry"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						request();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Empty arrays arrive when the request was interrupted; that answer is dropped and the
		// pending request stays set.
		if (permissions == null || permissions.length == 0) return;
		DebugLog.log("LandscapeOrganizerActivity", "onRequestPermissionsResult(), permissions[0]=" + permissions[0] + ", grantResults[0]=" + grantResults[0]);
		if (pendingPermissionRequest != null && pendingPermissionRequest.requestCode == requestCode) {
			pendingPermissionRequest.onRequestResult(permissions, grantResults);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (lastResultIntent != null) {
			outState.putParcelable(lastResultKey, lastResultIntent);
		}
		if (pictureUri != null) {
			outState.putParcelable("extra_last_picture_uri", pictureUri);
		}
		outState.putBoolean("extra_gallery_and_camera_buttons_discovery", discoveryEnabled);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey(lastResultKey))
			lastResultIntent = savedInstanceState.getParcelable(lastResultKey);
		if (savedInstanceState.containsKey("extra_last_picture_uri")) {
			pictureUri = savedInstanceState.getParcelable("extra_last_picture_uri");

		}
		this.discoveryEnabled = savedInstanceState.getBoolean("extra_gallery_and_camera_buttons_discovery", false);
	}

	/**
	 * Request codes 8 and 15 both come back from the sky eraser and share one handler; other codes
	 * are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		DebugLog.log("LandscapeOrganizerActivity", "onActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode);
		switch (requestCode){
			case REQUEST_OPEN_LANDSCAPE:
				handleLandscapeResult(resultCode, intent);
				break;
			case REQUEST_OPEN_PHOTO:
				handlePhotoResult(resultCode, intent);
				break;
			case REQUEST_OPEN_CAMERA:
				handleCameraResult(resultCode, intent);
				break;
			case REQUEST_OPEN_PHOTO_IN_SKY_ERASER:
			case REQUEST_OPEN_EDITOR:
				handleSkyEraserResult(requestCode, resultCode, intent);
				break;
		}
	}

	/**
	 * An image result is sent on to the sky eraser, keeping the source file; any other result
	 * carries the landscape id as its data Uri and finishes with it.
	 */
	private void handleLandscapeResult (int resultCode, Intent intent) {
		lastResultIntent = null;

		if (resultCode != RESULT_OK) return;

		lastResultIntent = intent;

		if (intent.getBooleanExtra("extra_is_image", false)){
			openSkyEraser(lastResultIntent.getData(), false, false);
			return;
		}

		if (intent.getBooleanExtra("extra_current_landscape_updated", false)){
			landscapeModified = true;
		}

		String landscapeId = intent.getData().toString();

		landscapeController.setLandscapeId(landscapeId);
		finishWithLandscape(landscapeId, null);
	}

	/**
	 * The discovery event is logged before the result check, so cancelled shots are counted too.
	 */
	private void handleCameraResult (int resultCode, Intent intent) {
		if (this.discoveryEnabled) {
			FirebaseAnalytics fa = AppServices.getInstance().analytics;
			fa.logEvent("lo_discovery_camera_result", new Bundle());
		}
		if (resultCode != RESULT_OK) return;

		if (pictureUri == null) return;

		// The camera file is the source, so the sky eraser is asked to remove it. Discovery is
		// switched off only after this call, so that call still logs its event and passes
		// discovery=true.
		openSkyEraser(pictureUri, true, true);
		pictureUri = null;
		this.discoveryEnabled = false;
	}

	/**
	 * Starts the sky eraser on a new photo with default params; removeSource and isCameraPhoto are
	 * passed through as extras.
	 */
	private void openSkyEraser (Uri uri, boolean removeSource, boolean isCameraPhoto) {
		if (this.discoveryEnabled) {
			FirebaseAnalytics fa = AppServices.getInstance().analytics;
			fa.logEvent("lo_discovery_open_photo_in_se", new Bundle());
		}
		SkyEraserParams params = new SkyEraserParams();
		Bundle paramsBundle = params.toBundle();
		Intent intent = new Intent(this, SkyEraserActivity.class);
		intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
		intent.setData(uri);
		if (paramsBundle != null) {
			intent.putExtra("extra_params", paramsBundle);
		}
		intent.putExtra("param_remove_source", removeSource);
		intent.putExtra("discovery", discoveryEnabled);
		intent.putExtra("extra_is_camera_photo", isCameraPhoto);
		startActivityForResult(intent, REQUEST_OPEN_PHOTO_IN_SKY_ERASER);
	}

	/**
	 * Acts only on an OK result that reports an updated landscape. The data Uri is the landscape
	 * id; if no info exists for it, debug builds throw and others log and stay open.
	 */
	private void handleSkyEraserResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode != RESULT_OK) return;
		if (!intent.getBooleanExtra("param_landscape_updated", false)) return;

		PhotoLandscapeTracker.recordPhotoLandscape();
		Host.getInstance().analytics.setUserProperty("photo_landscape_made", "true");

		applyParams(intent);

		String landscapeId = intent.getData().toString();
		LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
		if (landscapeInfo == null) {
			StringBuilder crashMessageBuilder = new StringBuilder();
			crashMessageBuilder.append("landscapeId=").append(landscapeId);
			if (requestCode == REQUEST_OPEN_EDITOR) {
				crashMessageBuilder.append("\n").append("editedLandscape=")
					.append(getIntent().getExtras().getString("extra_current_landscape", null));
			}

			String crashMessage = crashMessageBuilder.toString();
			if (DebugLog.debug) {
				throw new RuntimeException("landscapeInfo null: " + crashMessage);
			}
			DebugLog.error("landscapeInfo null", crashMessage);
			return;
		}
		// The cached miniature is dropped from Picasso's memory cache and deleted, so the changed
		// landscape gets a fresh thumbnail.
		File miniatureFile = new SkyEraserFileCache(this).getFile(landscapeInfo);
		Picasso.with(this).invalidate(miniatureFile);
		miniatureFile.delete();

		this.landscapeModified = true;
		landscapeController.setLandscapeId(landscapeId);
		finishWithLandscape(landscapeId, null);
	}

	/**
	 * Does nothing when the result has no extras or no params bundle; otherwise the bundle is read
	 * through SkyEraserParams.fromBundle.
	 */
	private void applyParams(Intent intent) {
		if (intent.getExtras() == null) return;
		if (!intent.hasExtra("extra_params")) return;

		Bundle bundle = intent.getBundleExtra("extra_params");
		SkyEraserParams params = new SkyEraserParams();
		params.fromBundle(bundle);
	}

	private void handlePhotoResult (int resultCode, Intent data){
		if (discoveryEnabled) {
			FirebaseAnalytics fa = AppServices.getInstance().analytics;
			fa.logEvent("lo_discovery_photo_selected", new Bundle());
		}
		// A cancelled pick forgets the previous result; a null result with OK returns but keeps
		// it.
		if (resultCode != RESULT_OK) {
			lastResultIntent = null;
			return;
		}
		if (data == null) return;
		lastResultIntent = data;
		openSkyEraser(lastResultIntent.getData(), false, false);

		discoveryEnabled = false;
	}

	@SuppressLint("NewApi")
	private void browseForPhoto() {
		if (discoveryEnabled) {
			FirebaseAnalytics fa = AppServices.getInstance().analytics;
			fa.logEvent("lo_discovery_browse_for_photo", new Bundle());
		}
		new PermissionRequest(this, PHOTO_PROJECT_READ_EXTERNAL_STORAGE, new Runnable() {
			public void run() {
				openPhotoPicker();
			}
		}, Manifest.permission.READ_EXTERNAL_STORAGE, Translator.translate("A permission required to open files")).request();
	}

	@SuppressLint("NewApi")
	public void browseForLandscape() {
		if (discoveryEnabled) {
			FirebaseAnalytics fa = AppServices.getInstance().analytics;
			fa.logEvent("lo_discovery_browse_for_land", new Bundle());
		}
		new PermissionRequest(this, YOW_LANDSCAPE_PROJECT_READ_EXTERNAL_STORAGE, new Runnable() {
			public void run() {
				browseLandscapes();
			}
		}, Manifest.permission.READ_EXTERNAL_STORAGE, Translator.translate("A permission required to open files")).request();
	}

	private void browseLandscapes() {
		this.photoPicker.mode = 1;
		this.photoPicker.openLandscapes();
	}

	public Action getAppIndexAction() {
		return Actions.newView("LandscapeOrganizer", "http://[ENTER-YOUR-URL-HERE]");
	}

	@Override
	public void onStart() {
		// The view action starts here and is ended in onStop, bracketing the time the screen is
		// visible.
		super.onStart();

		FirebaseUserActions.getInstance().start(getAppIndexAction());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new listener is added on every resume; updateHint() guards against showing a second
		// popup, and the listener goes once the hint shows: closing the hint lays the screen out
		// again, which must not bring it back.
		findViewById(R.id.landscape_organizer_layout).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				updateHint();
				if (hintPopup != null) v.removeOnLayoutChangeListener(this);
			}
		});
		// Posted to run after layout. openGalleryOnStart is cleared before use, so later resumes
		// do not open the photo picker again.
		gridView.post(new Runnable() {
			@Override
			public void run() {
				updateHint();

				if (openGalleryOnStart) {
					openGalleryOnStart = false;
					browseForPhoto();
				}

			}
		});

		if (landscapePicker != null)
			landscapePicker.onResume();
	}

	@Override
	protected void onPause() {
		if (landscapePicker != null)
			landscapePicker.onPause();
		super.onPause();
	}

	/**
	 * Shows the hint only in discovery mode, once, and after the photos menu view exists;
	 * otherwise it is retried on the next layout or menu pass.
	 */
	private void updateHint() {
		if (!discoveryEnabled) return;
		if (hintPopup != null) return;
		if (photosMenuView == null) return;
		showHint();
	}

	private void showHint() {
		// cameraHintAnimator runs on photosMenuView and galleryHintAnimator on cameraMenuView; the
		// popup is anchored to cameraHintAnimator's anchor. Each is created only if absent, so a
		// repeat call does not stack animations.
		if (cameraHintAnimator == null) {
			cameraHintAnimator = new HintAnimator(photosMenuView);
			cameraHintAnimator.start();
		}
		if (galleryHintAnimator == null) {
			galleryHintAnimator = new HintAnimator(cameraMenuView, true);
			galleryHintAnimator.start();
		}
		// An overlay covers the grid while the hint is up; the dismiss listener hides it again.
		findViewById(R.id.grid_hide_view).setVisibility(View.VISIBLE);

		String hint = Translator.translate("Open a photo or take a picture");
		View contentView = LayoutInflater.from(this).inflate(R.layout.popup_hint, null);
		((TextView) contentView.findViewById(R.id.message)).setText(hint);
		PopupWindow popupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.PopupHintAnimation);
		if (Build.VERSION.SDK_INT >= 21) {
			popupWindow.setElevation(10);
		}
		popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_background));
		// Touching outside dismisses the popup; the background drawable set above is what older
		// platform versions need for that.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (cameraHintAnimator != null) {
					cameraHintAnimator.stop();
					cameraHintAnimator = null;
				}
				if (galleryHintAnimator != null) {
					galleryHintAnimator.stop();
					galleryHintAnimator = null;
				}
				// Clearing hintPopup lets updateHint show the hint again later and lets back
				// presses reach the normal path.
				hintPopup = null;
				findViewById(R.id.grid_hide_view).setVisibility(View.GONE);
			}
		});
		popupWindow.showAsDropDown(cameraHintAnimator.getAnchor());
		hintPopup = popupWindow;
	}

	@Override
	protected void onStop() {
		super.onStop();

		FirebaseUserActions.getInstance().end(getAppIndexAction());
	}

	/**
	 * Invalidating makes the system call onCreateOptionsMenu again, which rechecks the gallery
	 * item and looks up the menu views again.
	 */
	private void refreshOptionsMenu () {
		invalidateOptionsMenu();
	}
}
