/*
 * Drives the landscape organizer as the launcher opens it, against a stub landscape server whose
 * URL is published through a system property for each test. Helpers read grid and photo-card cells
 * by child index, tap them, and read the finish result; waitFor polls the main looper until a
 * background condition holds. Tests cover the grid's titles and result, the location binding
 * switch and its persistence across restarts, and the server photo card with lock state and
 * thumbnails. They also cover unlocking by video with a timeout from remote config, and cancelling
 * with back.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

import yo.app.R;
import yo.host.Host;
import yo.host.TestSupport;
import yo.host.ui.MainActivity;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.stubs.LandscapeServer;

/**
 * The landscape organizer, opened as the launcher opens it for the selected location.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeOrganizerActivityTest {
	/**
	 * Options JSON that makes gn:5128581 the selected location; passed to TestSupport.startWith so
	 * the photo card lists that location's server landscapes.
	 */
	private static final String NEW_YORK = "{recentLocations:{selectedId:\"gn:5128581\"}}";
	/**
	 * Id of a server landscape that appears locked at index 1 of the photo card when the NEW_YORK
	 * options are in effect.
	 */
	private static final String LIBERTY = "http://landscape.example/l/150";
	private LandscapeServer server;

	@Before
	public void startServer() throws Exception {
		// A server is started for each test from the stub directory, and its URL is set as
		// yo.landscape.server before any activity is built.
		server = LandscapeServer.start(new File("stubs/landscape-server"), 0);
		System.setProperty("yo.landscape.server", server.getUrl());
	}

	@After
	public void stopServer() {
		// The property is cleared so a later test does not inherit this test's server address.
		System.clearProperty("yo.landscape.server");
		server.stop();
	}

	/**
	 * Returns the intent the launcher started on a Landscapes click, so each organizer gets the
	 * launcher's own extras; a fresh MainActivity is built each call, so it reflects whatever
	 * earlier steps saved.
	 */
	private static Intent launch() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.landscapes).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	private static LandscapeOrganizerActivity open(Intent intent) {
		return Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
	}

	/**
	 * Advances the main looper's clock by the given time, running every posted or delayed task
	 * that falls due within it.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static View cell(Activity a, int id, int i) {
		return ((ViewGroup) a.findViewById(id)).getChildAt(i);
	}

	private static String title(Activity a, int i) {
		return ((TextView) cell(a, R.id.grid, i).findViewById(R.id.title)).getText().toString();
	}

	/**
	 * Idles 100 ms so pending selection updates land, then returns the index of the first grid
	 * cell whose title view is activated; one cell must be activated, as the loop has no other
	 * exit.
	 */
	private static int selected(Activity a) {
		idle(100);
		for (int i = 0; ; i++) if (cell(a, R.id.grid, i).findViewById(R.id.title).isActivated()) return i;
	}

	/**
	 * Goes through GridView.performItemClick with the cell view, and with position and id both set
	 * to i, so the organizer's item click listener runs as it would for a user tap.
	 */
	private static void tap(Activity a, int i) {
		((GridView) a.findViewById(R.id.grid)).performItemClick(cell(a, R.id.grid, i), i, i);
	}

	/**
	 * Checks that the organizer is finishing with the given code and returns its
	 * selectedLandscapeId extra, which is null when the result names no landscape.
	 */
	private static String result(Activity a, int code) {
		assertTrue(a.isFinishing());
		assertEquals(code, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent().getStringExtra("selectedLandscapeId");
	}

	/**
	 * Reads the landscape id that the location resolves to in the shared collection; used after a
	 * restart to see what was stored.
	 */
	private static String landscapeOf(String locationId) {
		return LocationInfoCollection.geti().get(locationId).resolveLandscapeId();
	}

	/**
	 * A photo-card cell counts as locked when its lock icon is visible.
	 */
	private static boolean locked(Activity a, int i) {
		return cell(a, R.id.photo_landscapes, i).findViewById(R.id.iv_locked).getVisibility() == View.VISIBLE;
	}

	/**
	 * Polls up to 100 rounds; each round runs 100 ms of main-looper time and sleeps 20 ms of real
	 * time so background loads can post back. The assertion fails once the hundredth round still
	 * finds the condition false.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; !done.call(); i++) {
			assertTrue(i < 100);
			idle(100);
			Thread.sleep(20);
		}
	}

	@Test
	public void gridShowsTheLandscapesAndFinishesWithTheTappedOne() {
		Intent intent = launch();
		LandscapeOrganizerActivity a = open(intent);
		String[] titles = {"Default (Town)", "Town (Demo)", "Valley (Demo)", "Oriental (Demo)", "Seaside (Demo)", "Village"};
		for (int i = 0; i < titles.length; i++) assertEquals(titles[i], title(a, i));
		// The Default entry starts selected, and the photo card stays invisible for this location.
		assertEquals(0, selected(a));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.photo_landscapes_card).getVisibility());
		tap(a, 2);
		// A tap finishes at once with the tapped landscape's id.
		assertEquals("com.yowindow.valley", result(a, Activity.RESULT_OK));

		a = open(intent);
		tap(a, 0);
		// Tapping Default still finishes with OK but carries no landscape id.
		assertNull(result(a, Activity.RESULT_OK));
	}

	@Test
	public void bindSwitchSavesTheBindingOnCloseAndNotInSelectionMode() throws Exception {
		LandscapeOrganizerActivity a = open(launch());
		CompoundButton bind = a.findViewById(R.id.only_for_location_switch);
		assertEquals("Bind landscape and Prague", bind.getText().toString());
		// Turning the switch on moves the selection to index 5, the Village entry, and back then
		// finishes with it.
		bind.performClick();
		assertEquals(5, selected(a));
		a.onBackPressed();
		assertEquals("com.yowindow.village", result(a, Activity.RESULT_OK));
		// After TestSupport.restart, Prague's id still resolves to the bound Village landscape.
		TestSupport.restart();
		assertEquals("com.yowindow.village", landscapeOf("gn:3067696"));

		a = open(launch());
		bind = a.findViewById(R.id.only_for_location_switch);
		// On reopening, the switch starts off; with it off, the tapped landscape is stored for
		// gn:2643743, not for Prague.
		assertFalse(bind.isChecked());
		tap(a, 2);
		TestSupport.restart();
		assertEquals("com.yowindow.valley", landscapeOf("gn:2643743"));
		a = open(launch());
		// Switch on, then tap 1, rebinds Prague to Town and leaves the Valley entry stored for
		// gn:2643743 unchanged.
		a.findViewById(R.id.only_for_location_switch).performClick();
		tap(a, 1);
		TestSupport.restart();
		assertEquals("com.yowindow.town", landscapeOf("gn:3067696"));
		assertEquals("com.yowindow.valley", landscapeOf("gn:2643743"));

		// Selection mode hides the switch and returns the tapped id without storing it, so Prague
		// still resolves to Town after the restart.
		Intent intent = launch().putExtra("extra_landscape_selection_mode", true);
		a = open(intent);
		assertEquals(View.GONE, a.findViewById(R.id.only_for_location_switch).getVisibility());
		tap(a, 3);
		assertEquals("com.yowindow.oriental", result(a, Activity.RESULT_OK));
		TestSupport.restart();
		assertEquals("com.yowindow.town", landscapeOf("gn:3067696"));
	}

	@Test
	public void photoCardListsTheLocationsServerLandscapesWithThumbnails() throws Exception {
		// Another location's landscape, known before its manifest has loaded.
		LandscapeInfoCollection.geti().put(new LandscapeInfo(LIBERTY));
		// With Prague bound to this id, Prague's photo card holds exactly one item.
		LocationInfoCollection.geti().get("gn:3067696").setLandscapeId(LIBERTY);
		LandscapeOrganizerActivity prague = open(launch());
		assertEquals(1, ((RecyclerView) prague.findViewById(R.id.photo_landscapes)).getAdapter().getItemCount());

		// From here the selected location comes from NEW_YORK; its card has six entries, with
		// index 0 unlocked and indexes 1 and 2 locked with a lock drawable.
		TestSupport.startWith("options.json", NEW_YORK);
		final LandscapeOrganizerActivity a = open(launch());
		RecyclerView card = a.findViewById(R.id.photo_landscapes);
		assertEquals(6, card.getAdapter().getItemCount());
		assertFalse(locked(a, 0));
		assertTrue(locked(a, 1) && locked(a, 2));
		assertTrue(((ImageView) cell(a, R.id.photo_landscapes, 1).findViewById(R.id.iv_locked)).getDrawable() != null);
		// Waits until the manifest for /l/640 has loaded from the stub server and the first cell's
		// picture holds a decoded bitmap; both arrive asynchronously.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				LandscapeInfo info = LandscapeInfoCollection.geti().get("http://landscape.example/l/640");
				return info != null && info.hasManifest()
					&& ((ImageView) cell(a, R.id.photo_landscapes, 0).findViewById(R.id.picture)).getDrawable() instanceof BitmapDrawable;
			}
		});
		assertEquals("Empire State Building", LandscapeInfoCollection.geti().get("http://landscape.example/l/640").getManifest().getName());
		// Clicking an unlocked card entry finishes with that entry's id.
		cell(a, R.id.photo_landscapes, 0).performClick();
		assertEquals("http://landscape.example/l/640", result(a, Activity.RESULT_OK));
	}

	@Test
	public void videoUnlocksALockedLandscapeForTheConfiguredDays() throws Exception {
		TestSupport.startWith("options.json", NEW_YORK);
		LandscapeOrganizerActivity a = open(launch());
		// A locked entry opens the unlock dialog instead of finishing.
		cell(a, R.id.photo_landscapes, 1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unlock landscape", shadowOf(dialog).getTitle().toString());
		dialog.findViewById(R.id.install_full_version).performClick();
		// The full-version button finishes with result code 11 and no landscape id.
		assertNull(result(a, 11));

		a = open(launch());
		cell(a, R.id.photo_landscapes, 1).performClick();
		// Watching starts a countdown in progress_view, and after 1 s its label reads "4 ...".
		// Later, 5 s of idle is enough to finish, so the countdown lasts about five seconds.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.watch_interstitial).performClick();
		ViewGroup countdown = a.findViewById(R.id.progress_view);
		idle(1000);
		assertEquals(View.VISIBLE, countdown.getVisibility());
		assertEquals("4 ...", ((TextView) countdown.getChildAt(1)).getText().toString());
		// Back during the countdown cancels it: the organizer stays open, the countdown hides, and
		// LIBERTY gets no unlock timestamp.
		a.onBackPressed();
		idle(10000);
		assertFalse(a.isFinishing());
		assertEquals(View.GONE, countdown.getVisibility());
		LandscapeInfo info = LandscapeInfoCollection.geti().get(LIBERTY);
		assertTrue(info == null || info.getLocalInfo().getUnlockTimestamp() == null);

		cell(a, R.id.photo_landscapes, 1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.watch_interstitial).performClick();
		idle(5000);
		// A completed countdown finishes with LIBERTY and sets extra_landscape_unlocked, and the
		// unlock still holds after a restart.
		assertEquals(LIBERTY, result(a, Activity.RESULT_OK));
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("extra_landscape_unlocked", false));
		TestSupport.restart();
		assertFalse(locked(open(launch()), 1));

		// With the unlock timeout set to 5 days in the remote-config defaults, a timestamp moved
		// back 4 days stays unlocked and one moved back 6 days locks again; 86400000 is the
		// milliseconds in a day.
		Host.geti().getRemoteConfig().setDefaults(Collections.<String, Object>singletonMap("landscape_unlock_timeout_days", 5L));
		Date unlocked = LandscapeInfoCollection.geti().get(LIBERTY).getLocalInfo().getUnlockTimestamp();
		LandscapeInfoCollection.geti().get(LIBERTY).getLocalInfo().setUnlockTimestamp(new Date(unlocked.getTime() - 4 * 86400000L));
		assertFalse(locked(open(launch()), 1));
		LandscapeInfoCollection.geti().get(LIBERTY).getLocalInfo().setUnlockTimestamp(new Date(unlocked.getTime() - 6 * 86400000L));
		assertTrue(locked(open(launch()), 1));
	}

	@Test
	public void backWithNoChoiceCancels() {
		LandscapeOrganizerActivity a = open(launch());
		a.onBackPressed();
		// Back with nothing chosen finishes with RESULT_CANCELED and no landscape id.
		assertNull(result(a, Activity.RESULT_CANCELED));
	}
}
