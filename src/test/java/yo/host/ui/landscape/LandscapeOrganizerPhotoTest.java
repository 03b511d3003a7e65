/*
 * Exercises the organizer's photo, camera and gallery menu items, the edit button, the
 * read-storage permission request with its rationale dialog, and the discovery hint popup, each
 * started from the launcher's Landscapes intent. Started activities are read from the shadow, and
 * results are handed back by hand with receiveResult, so each test plays the picker, camera, file
 * picker or sky eraser step itself. Permission answers are simulated by granting on the shadow
 * application and delivering a request-permissions result. Saved landscapes and thumbnails are
 * checked on disk and, after restart, in the reloaded collection.
 */
package yo.host.ui.landscape;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.TestSupport.idle;
import static yo.host.TestSupport.restart;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.MainActivity;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.SkyEraserFileCache;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.system.gallery.LandscapeInfoHelper;

/**
 * The landscape organizer's photo menus, edit button, permission and hint, started as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeOrganizerPhotoTest {
	/**
	 * The only permission these flows request; answer checks that it is the first name asked for.
	 */
	private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

	/** Starts the organizer as the launcher's Landscapes button does, with the discovery hint if asked. */
	private static ActivityController<LandscapeOrganizerActivity> open(Activity main, boolean hint) {
		main.findViewById(R.id.landscapes).performClick();
		// The hint flag is added to the launcher's own intent, so its other extras stay as the
		// launcher set them.
		Intent intent = next(main).putExtra("extra_gallery_and_camera_buttons_discovery", hint);
		return Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup();
	}

	private static LandscapeOrganizerActivity open() {
		return open(Robolectric.setupActivity(MainActivity.class), false).get();
	}

	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The user's answer to the permission request the activity started. */
	private static void answer(Activity activity, boolean grant) {
		// Granting on the shadow application first makes later permission checks pass, so a
		// granted request is not repeated; the request appears as the next started activity, with
		// the request-permissions action.
		if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
		Intent request = next(activity);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
		String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertEquals(READ, names[0]);
		// Result 0 is PackageManager.PERMISSION_GRANTED and -1 is PERMISSION_DENIED, delivered
		// under the request intent as the framework would.
		shadowOf(activity).receiveResult(request, RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant ? 0 : -1}));
	}

	private static void writeJpeg(OutputStream out) throws Exception {
		// An 8x6 blank ARGB bitmap encoded at quality 90 gives a small valid JPEG; the stream is
		// closed here, so callers hand it over.
		Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	private static Uri jpeg() throws Exception {
		// Each call overwrites picked.jpg in the app's files directory and returns its file Uri.
		File file = new File(Host.geti().getFilesDir(), "picked.jpg");
		writeJpeg(new FileOutputStream(file));
		return Uri.fromFile(file);
	}

	/** Opens the sky eraser the organizer started, checks it shows the photo and saves. */
	private static SkyEraserActivity save(Intent intent) {
		SkyEraserActivity sky = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup().get();
		assertNotNull(((ImageView) sky.findViewById(R.id.photo)).getDrawable());
		// Save finishes the sky eraser; callers read its result code and intent from the shadow.
		sky.findViewById(R.id.save).performClick();
		return sky;
	}

	private static void erase(Activity organizer) {
		// Takes the organizer's next started intent as the sky eraser request, runs save on it,
		// and delivers the eraser's actual result back under that same intent.
		Intent intent = next(organizer);
		SkyEraserActivity sky = save(intent);
		shadowOf(organizer).receiveResult(intent, shadowOf(sky).getResultCode(), shadowOf(sky).getResultIntent());
	}

	/** The landscape id the organizer finished with. */
	private static String chosen(Activity organizer) {
		assertTrue(organizer.isFinishing());
		assertEquals(RESULT_OK, shadowOf(organizer).getResultCode());
		return shadowOf(organizer).getResultIntent().getStringExtra("selectedLandscapeId");
	}

	@Test
	public void photosAsksPermissionPicksAnImageAndSavesItAsAPhotoLandscape() throws Exception {
		LandscapeOrganizerActivity organizer = open();
		shadowOf(organizer).clickMenuItem(R.id.menu_photos);
		answer(organizer, true);
		Intent pick = next(organizer);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// A cancelled pick starts nothing further.
		shadowOf(organizer).receiveResult(pick, RESULT_CANCELED, null);
		assertNull(next(organizer));

		// With the permission now held, the second click goes straight to the picker, and the
		// picked JPEG then starts the sky eraser.
		shadowOf(organizer).clickMenuItem(R.id.menu_photos);
		pick = next(organizer);
		shadowOf(organizer).receiveResult(pick, RESULT_OK, new Intent().setData(jpeg()));
		Intent intent = next(organizer);
		// Cancelling the eraser leaves the organizer open; the same intent is then run through a
		// real eraser, which saves.
		shadowOf(organizer).receiveResult(intent, RESULT_CANCELED, null);
		assertFalse(organizer.isFinishing());

		SkyEraserActivity sky = save(intent);
		// The eraser returns the new landscape's id as its result data. The saved archive holds
		// photo.jpg, the manifest name begins with "Photo landscape", and a thumbnail file is
		// written.
		String id = shadowOf(sky).getResultIntent().getDataString();
		LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
		assertNotNull(LandscapeInfoHelper.readEntry(info.getLocalPath(), "photo.jpg"));
		assertTrue(info.getManifest().getName().startsWith("Photo landscape"));
		assertTrue(new SkyEraserFileCache(sky).getThumbnailFile(info).exists());
		shadowOf(organizer).receiveResult(intent, RESULT_OK, shadowOf(sky).getResultIntent());
		// Delivering the eraser's OK result makes the organizer finish with that id, and the name
		// reloads unchanged after the restart.
		assertEquals(id, chosen(organizer));
		String name = info.getManifest().getName();
		restart();
		assertEquals(name, LandscapeInfoCollection.geti().get(id).getManifest().getName());

		// Started to open the photo picker at once: it opens once, not again on each resume.
		Activity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.landscapes).performClick();
		// extra_open_gallery makes the organizer open the picker during setup without a menu
		// click.
		Intent start = next(main).putExtra("extra_open_gallery", true);
		ActivityController<LandscapeOrganizerActivity> controller = Robolectric.buildActivity(LandscapeOrganizerActivity.class, start).setup();
		pick = next(controller.get());
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(controller.get()).receiveResult(pick, RESULT_CANCELED, null);
		controller.pause().resume();
		// Runs any work posted by the resume before checking that nothing else was started.
		idle();
		assertNull(next(controller.get()));
	}

	@Test
	public void cameraPhotoGoesThroughTheFileProviderToTheSkyEraserEvenAfterARecreateAndIsRemoved() throws Exception {
		// Registers a camera activity answering IMAGE_CAPTURE with the default category, so the
		// capture intent resolves on the shadow package manager.
		ComponentName camera = new ComponentName("camera.app", "camera.app.Shoot");
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(Host.geti().getPackageManager()).addActivityIfNotPresent(camera);
		shadowOf(Host.geti().getPackageManager()).addIntentFilterForActivity(camera, filter);
		ActivityController<LandscapeOrganizerActivity> controller = open(Robolectric.setupActivity(MainActivity.class), false);
		shadowOf(controller.get()).clickMenuItem(R.id.menu_camera);
		Intent shoot = next(controller.get());
		// The capture output is a content Uri under the yo.app.fileprovider authority; the test
		// writes the camera's JPEG into it itself.
		Uri output = shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("yo.app.fileprovider", output.getAuthority());
		writeJpeg(Host.geti().getContentResolver().openOutputStream(output));

		// The camera may push the organizer out: the output Uri comes back from its saved state.
		controller.recreate();
		// After recreate, controller.get returns the new instance, and the capture result goes to
		// it, so the output Uri has to come from the restored state.
		LandscapeOrganizerActivity organizer = controller.get();
		shadowOf(organizer).receiveResult(shoot, RESULT_OK, null);
		Intent intent = next(organizer);
		assertEquals(output, intent.getData());
		// The eraser request carries the provider Uri as its data and is flagged as a camera
		// photo.
		assertTrue(intent.getBooleanExtra("extra_is_camera_photo", false));
		SkyEraserActivity sky = save(intent);
		assertThrows(FileNotFoundException.class, () -> Host.geti().getContentResolver().openInputStream(output));
		shadowOf(organizer).receiveResult(intent, RESULT_OK, shadowOf(sky).getResultIntent());
		assertTrue(chosen(organizer).startsWith("file://"));
	}

	/**
	 * Runs the landscape file picker on the organizer's request: the picker's own request is
	 * answered with the file, and the picker's result is relayed to the organizer under the
	 * original intent.
	 */
	private static void pickFile(Activity organizer, Intent intent, Uri file) {
		LandscapeFilePickerActivity picker = Robolectric.buildActivity(LandscapeFilePickerActivity.class, intent).setup().get();
		shadowOf(picker).receiveResult(next(picker), RESULT_OK, new Intent().setData(file));
		shadowOf(organizer).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static boolean galleryShown(Activity organizer) {
		// Rebuilds the options menu and idles, so the gallery item's visibility reflects the
		// current permission and handler state.
		organizer.invalidateOptionsMenu();
		idle();
		return shadowOf(organizer).getOptionsMenu().findItem(R.id.menu_gallery).isVisible();
	}

	@Test
	public void galleryPicksALandscapeFileOrSendsAnImageToTheSkyEraser() throws Exception {
		LandscapeOrganizerActivity organizer = open();
		assertTrue(galleryShown(organizer));
		shadowOf(organizer).clickMenuItem(R.id.menu_gallery);
		answer(organizer, true);
		assertFalse(galleryShown(organizer));
		// A JPEG picked through the gallery is not a landscape archive, so it goes to the sky
		// eraser and the organizer stays open.
		pickFile(organizer, next(organizer), jpeg());
		assertEquals(SkyEraserActivity.class.getName(), next(organizer).getComponent().getClassName());
		assertFalse(organizer.isFinishing());

		ComponentName files = new ComponentName("files.app", "files.app.Pick");
		IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("*/*");
		shadowOf(organizer.getPackageManager()).addActivityIfNotPresent(files);
		shadowOf(organizer.getPackageManager()).addIntentFilterForActivity(files, filter);
		assertTrue(galleryShown(organizer));
		// A zip holding only a manifest.json named "Lake" is taken as a landscape: the organizer
		// finishes with its id, and the name survives a restart.
		File file = new File(organizer.getFilesDir(), "lake.zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry("manifest.json"));
		zip.write("{\"name\":\"Lake\"}".getBytes("UTF-8"));
		zip.close();
		shadowOf(organizer).clickMenuItem(R.id.menu_gallery);
		pickFile(organizer, next(organizer), Uri.fromFile(file));
		String id = chosen(organizer);
		assertEquals("Lake", LandscapeInfoCollection.geti().get(id).getManifest().getName());
		restart();
		assertEquals("Lake", LandscapeInfoCollection.geti().get(id).getManifest().getName());
	}

	@Test
	public void newUserAddsAPhotoThenEditsIt() throws Exception {
		// Granting up front skips the permission request, so the next activity started after the
		// photos click is the picker.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		LandscapeOrganizerActivity organizer = open(main.get(), false).get();
		shadowOf(organizer).clickMenuItem(R.id.menu_photos);
		shadowOf(organizer).receiveResult(next(organizer), RESULT_OK, new Intent().setData(jpeg()));
		erase(organizer);
		String id = chosen(organizer);
		LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
		// Pausing and resuming the launcher refreshes its location line, which then ends with the
		// new landscape's name.
		main.pause().resume();
		assertTrue(((TextView) main.get().findViewById(R.id.location)).getText().toString().endsWith(info.getManifest().getName()));

		organizer = open(main.get(), false).get();
		// For a photo landscape the edit button is visible, and clicking it reopens the sky eraser
		// on that landscape.
		assertEquals(View.VISIBLE, organizer.findViewById(R.id.edit).getVisibility());
		organizer.findViewById(R.id.edit).performClick();
		erase(organizer);
		assertEquals(id, chosen(organizer));
		// Editing returns the same id flagged extra_landscape_modified and removes the old
		// thumbnail; opening the organizer again creates the thumbnail anew.
		assertTrue(shadowOf(organizer).getResultIntent().getBooleanExtra("extra_landscape_modified", false));
		File thumbnail = new SkyEraserFileCache(organizer).getThumbnailFile(info);
		assertFalse(thumbnail.exists());
		open(main.get(), false);
		waitFor(thumbnail);

		// A photo for all locations, then one for this location: both files stay, and the card
		// makes both thumbnails anew.
		String[] ids = new String[2];
		// Each round opens a fresh organizer, clicks the bind switch, adds a photo, and keeps the
		// chosen id in ids.
		for (int i = 0; i < 2; i++) {
			organizer = open(main.get(), false).get();
			organizer.findViewById(R.id.only_for_location_switch).performClick();
			shadowOf(organizer).clickMenuItem(R.id.menu_photos);
			shadowOf(organizer).receiveResult(next(organizer), RESULT_OK, new Intent().setData(jpeg()));
			erase(organizer);
			ids[i] = chosen(organizer);
		}
		info = LandscapeInfoCollection.geti().get(ids[0]);
		// The first landscape's files remain after the second one is added.
		assertTrue(new File(info.getLocalPath()).exists());
		thumbnail = new SkyEraserFileCache(organizer).getThumbnailFile(info);
		waitFor(thumbnail);
		// Deleting the first thumbnail and reopening makes the card create it again, and the
		// second landscape's thumbnail appears too.
		assertTrue(thumbnail.delete());
		open(main.get(), false);
		waitFor(thumbnail);
		waitFor(new SkyEraserFileCache(organizer).getThumbnailFile(LandscapeInfoCollection.geti().get(ids[1])));
	}

	/**
	 * Polls up to 500 rounds; each sleeps 10 ms of real time and idles the main looper. It then
	 * fails if the file still does not exist.
	 */
	private static void waitFor(File file) throws Exception {
		for (int i = 0; i < 500 && !file.exists(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(file.exists());
	}

	@Test
	public void deniedPermissionShowsTheRationaleToRetryOrCancel() {
		LandscapeOrganizerActivity organizer = open();
		shadowOf(organizer).clickMenuItem(R.id.menu_photos);
		answer(organizer, false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Denial shows the rationale; its negative button dismisses it, nothing is started and the
		// organizer stays open.
		assertEquals("A permission required to open files", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertNull(next(organizer));
		assertFalse(organizer.isFinishing());

		shadowOf(organizer).clickMenuItem(R.id.menu_photos);
		answer(organizer, false);
		// The positive button asks again, and a grant then opens the picker.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		answer(organizer, true);
		assertEquals(Intent.ACTION_GET_CONTENT, next(organizer).getAction());
	}

	private static void run(long millis) {
		// Advances the main looper in 16 ms steps so the paused Choreographer gets frame-sized
		// ticks; for 300, t runs 0, 16 and on to 288, which is 19 steps or 304 ms.
		for (long t = 0; t < millis; t += 16) shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
	}

	/** The window of the hint popup, if one shows. */
	private static View hint(Activity organizer) {
		// Searches every window held by the shadow window manager for one that contains
		// R.id.message; returns the first match, or null.
		for (View window : ((ShadowWindowManagerImpl) shadowOf(organizer.getWindowManager())).getViews()) {
			if (window.findViewById(R.id.message) != null) return window;
		}
		return null;
	}

	@Test
	public void discoveryHintPulsesBothMenusUntilBackOrATapOutside() {
		ShadowChoreographer.setPaused(true); // frames follow the clock: the pulses are seen midway
		// Round 0 closes the hint with back and round 1 with an ACTION_OUTSIDE touch.
		for (int way = 0; way < 2; way++) {
			LandscapeOrganizerActivity organizer = open(Robolectric.setupActivity(MainActivity.class), true).get();
			run(300);
			View popup = hint(organizer);
			assertEquals("Open a photo or take a picture", ((TextView) popup.findViewById(R.id.message)).getText().toString());
			View photos = organizer.findViewById(R.id.menu_photos);
			int[] at = new int[2];
			photos.getLocationOnScreen(at);
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getLayoutParams();
			// The popup sits at the photos item's screen x and just below it, at its top y plus
			// its height.
			assertEquals(at[0], params.x);
			assertEquals(at[1] + photos.getHeight(), params.y);
			View camera = organizer.findViewById(R.id.menu_camera);
			// Midway through a pulse the photos item is below 0.95 alpha, and the two items'
			// alphas sum to 1.3 within 0.01.
			assertTrue(photos.getAlpha() < 0.95f);
			assertEquals(1.3f, photos.getAlpha() + camera.getAlpha(), 0.01f);

			if (way == 0) organizer.onBackPressed();
			else popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
			// After closing, both alphas are exactly 1 again, and that back only closed the hint:
			// a second back finishes the organizer.
			run(500);
			assertNull(hint(organizer));
			assertEquals(2f, photos.getAlpha() + camera.getAlpha(), 0f);
			assertFalse(organizer.isFinishing());
			organizer.onBackPressed();
			assertTrue(organizer.isFinishing());
		}
	}

	@Test
	public void anUnreadablePhotoOrANonLandscapeFileLeavesTheOrganizerOpen() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
		LandscapeOrganizerActivity organizer = open();
		shadowOf(organizer).clickMenuItem(R.id.menu_photos);
		// A file Uri with no file behind it still reaches the sky eraser, which shows an "Error"
		// toast; its result is handed back and the organizer must not finish.
		shadowOf(organizer).receiveResult(next(organizer), RESULT_OK, new Intent().setData(Uri.parse("file:///gone.jpg")));
		Intent intent = next(organizer);
		SkyEraserActivity sky = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup().get();
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		shadowOf(organizer).receiveResult(intent, shadowOf(sky).getResultCode(), shadowOf(sky).getResultIntent());

		File notes = new File(organizer.getFilesDir(), "notes.txt");
		// An empty notes.txt picked from the gallery is neither a landscape nor an image: the
		// SkyEraserFileCache directory for 4 stays empty, nothing is started, and the organizer
		// stays open.
		new FileOutputStream(notes).close();
		shadowOf(organizer).clickMenuItem(R.id.menu_gallery);
		pickFile(organizer, next(organizer), Uri.fromFile(notes));
		assertEquals(0, new File(new SkyEraserFileCache(organizer).getDirPath(4)).list().length);
		assertFalse(organizer.isFinishing());
		assertNull(next(organizer));
	}
}
