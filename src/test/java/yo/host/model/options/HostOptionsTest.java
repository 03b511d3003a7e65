/*
 * Robolectric tests of the options surviving restarts. Each test changes the model, waits for
 * HostOptions to save and starts the app again with restart() or startWith(). The cases are a
 * first start's demo data, the fallback file, empty or broken JSON, a one-time provider move, the
 * write count for a burst of changes and the purge of unused landscape files.
 */
package yo.host.model.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static yo.host.TestSupport.finishSaves;
import static yo.host.TestSupport.idle;
import static yo.host.TestSupport.readOptions;
import static yo.host.TestSupport.restart;
import static yo.host.TestSupport.startWith;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import rs.lib.RsLog;
import rs.lib.unit.UnitManager;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;
import yo.lib.skyeraser.core.SkyEraserFileCache;
import yo.lib.stage.landscape.LandscapeFileDownloadTask;

@RunWith(RobolectricTestRunner.class)
public class HostOptionsTest {
	private static HostModel model() {
		return Host.geti().getModel();
	}

	private static LocationInfo location(String id) {
		return LocationInfoCollection.geti().get(id);
	}

	@Test
	public void firstStartLoadsTheDemoDataAndSavesIt() throws Exception {
		// There is no startWith here, so the test relies on starting with no options file.
		LocationManager lm = model().getLocationManager();
		assertEquals("gn:3067696", lm.getSelectedId());
		assertEquals("Prague", location(lm.getSelectedId()).getName());
		assertNotNull(location("gn:2640729"));
		// A bare number must find the location stored as "gn:5128581".
		assertEquals("gn:5128581", location("5128581").getId());
		assertEquals(6, lm.getRecentIds().size());
		assertEquals(lm.getRecentIds(), lm.getFavoriteIds());
		assertEquals(Arrays.asList("com.yowindow.town", "com.yowindow.valley", "com.yowindow.oriental", "com.yowindow.seaside", "com.yowindow.village"), model().getFavoriteLandscapes().getIds());
		assertEquals(UnitManager.geti().getDefaultId(), UnitManager.geti().getSelected().getId());
		assertFalse(model().hasHome);

		// The demo data must reach the disk too: 7 saved locations and the same selected id.
		finishSaves();
		JSONObject saved = readOptions();
		assertEquals(7, saved.getJSONObject("locations").getJSONArray("location").length());
		assertEquals("gn:3067696", saved.getJSONObject("recentLocations").getString("selectedId"));
	}

	@Test
	public void savedStateComesBackAfterARestart() throws Exception {
		// homeId is written without the "gn:" prefix, and getHomeId() must return it with the
		// prefix.
		startWith("options.json", "{favoriteLocations: {homeId: '2643743', location: [{id: 'gn:2643743'}]},"
				+ " recentLocations: {selectedId: 'gn:5128581', location: [{id: 'gn:5128581'}]}}");
		location("gn:5128581").setLandscapeId("com.yowindow.seaside");
		model().getFavoriteLandscapes().setDefaultId("com.yowindow.valley");
		model().getFavoriteLandscapes().apply();
		UnitManager.geti().select("custom");
		UnitManager.geti().getSelected().readJson(new JSONObject("{temperature: 'f', pressure: 'mm'}"));
		model().getWidgetManager().readJson(new JSONObject("{widget: [{id: '7', locationId: 'gn:2643743'}]}"));
		WeatherManager.geti().setCurrentProviderId("yrno");
		// This asks for the save directly, since only invalidate() is sure to request one.
		HostOptions.getMainInstance().invalidate();

		// Waits for that save, then runs onCreate with no options object, so each value below
		// comes from the file.
		restart();
		LocationManager lm = model().getLocationManager();
		assertEquals("gn:2643743", lm.getHomeId());
		assertTrue(model().hasHome);
		assertEquals("gn:5128581", lm.getSelectedId());
		assertEquals("com.yowindow.seaside", location("gn:5128581").getLandscapeId());
		assertEquals("com.yowindow.valley", model().getFavoriteLandscapes().getDefaultId());
		assertEquals("custom", UnitManager.geti().getSelected().getId());
		JSONObject units = new JSONObject();
		UnitManager.geti().getSelected().writeJson(units);
		assertEquals("f", units.getString("temperature"));
		assertEquals("mm", units.getString("pressure"));
		// wind_speed was never set, so "mps" must come from the unit set's default.
		assertEquals("mps", units.getString("wind_speed"));
		JSONObject widgets = new JSONObject();
		model().getWidgetManager().writeJson(widgets);
		assertEquals("gn:2643743", widgets.getJSONArray("widget").getJSONObject(0).getString("locationId"));
		assertEquals("yrno", WeatherManager.geti().getCurrentProviderId());
	}

	@Test
	public void theOldFileStandsInForAMissingOne() throws Exception {
		startWith("options.json.oldFile", "{recentLocations: {selectedId: 'gn:2643743', location: [{id: 'gn:2643743'}]}}");
		assertEquals("gn:2643743", model().getLocationManager().getSelectedId());
	}

	@Test
	public void anEmptyOrBrokenFileGivesTheDefaults() throws Exception {
		// Both an empty text and a cut-off one must give the demo state: its selected id and 7
		// locations.
		for (String text : new String[] {"", "{locations: ["}) {
			startWith("options.json", text);
			assertEquals("gn:3067696", model().getLocationManager().getSelectedId());
			assertEquals(7, LocationInfoCollection.geti().getMap().size());
		}
	}

	@Test
	public void providersOfTheGeoLocationMoveToTheWeatherManagerOnce() throws Exception {
		startWith("options.json", "{favoriteLocations: {location: [], geo: {currentProviderId: 'metar', forecastProviderId: 'yrno'}}}");
		assertEquals("metar", WeatherManager.geti().getCurrentProviderId());
		assertEquals("yrno", WeatherManager.geti().getForecastProviderId());
		// Providers stored on the geo location must end up on the WeatherManager and be cleared
		// from the geo location.
		assertNull(model().getLocationManager().getGeoLocationInfo().getCurrentProviderId());

		WeatherManager.geti().setCurrentProviderId("yrno");
		HostOptions.getMainInstance().invalidate();
		// The newer "yrno" must win, so the move from the geo location is not applied again.
		restart();
		assertEquals("yrno", WeatherManager.geti().getCurrentProviderId());
	}

	@Test
	public void changesDuringASaveCostOneMoreWrite() throws Exception {
		finishSaves();
		// The log is cleared so that only the writes caused by the changes below are counted.
		ShadowLog.reset();
		location("gn:3067696").setLandscapeId("com.yowindow.valley");
		idle();
		location("gn:2775220").setLandscapeId("com.yowindow.town");
		model().getFavoriteLandscapes().setDefaultId("com.yowindow.seaside");
		model().getFavoriteLandscapes().apply();
		idle();
		finishSaves();

		int writes = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(RsLog.TAG)) {
			if (item.msg.startsWith("JsonSaveTask, written")) writes++;
		}
		// Three changes cost two writes: the first save, plus one more covering the two changes
		// made while it ran.
		assertEquals(2, writes);
		JSONObject saved = readOptions();
		assertEquals("com.yowindow.seaside", saved.getJSONObject("landscapes").getString("default"));
		restart();
		assertEquals("com.yowindow.valley", location("gn:3067696").getLandscapeId());
		assertEquals("com.yowindow.town", location("gn:2775220").getLandscapeId());
	}

	@Test
	public void writingTheLocationsPurgesUnusedLandscapeFiles() throws Exception {
		// Its short id, the text after the last '/', is "504", the name of the oldInUse folder
		// below.
		location("gn:2643743").setLandscapeId("http://landscape.example/l/504");
		Context context = Host.geti();
		File photoDir = new File(new SkyEraserFileCache(context).getDirPath(4));
		photoDir.mkdirs();
		File used = new File(photoDir, "used.zip");
		File unused = new File(photoDir, "unused.zip");
		File downloads = LandscapeFileDownloadTask.getDownloadDir(context);
		File fresh = new File(downloads, "640");
		File old = new File(downloads, "558");
		File oldInUse = new File(downloads, "504");
		for (File file : new File[] {used, unused}) assertTrue(file.createNewFile());
		long fourDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4);
		for (File dir : new File[] {fresh, old, oldInUse}) {
			assertTrue(new File(dir, "landscape").mkdirs());
			if (dir != fresh) dir.setLastModified(fourDaysAgo);
		}

		// No idle() follows, so writing this landscape must run the purge at once.
		location("gn:3067696").setLandscapeId("file://" + used.getAbsolutePath());

		// A photo file stays only if a location uses it, and an old download folder only if a
		// location uses its short id.
		assertTrue(used.exists());
		assertFalse(unused.exists());
		assertTrue(fresh.exists());
		assertFalse(old.exists());
		assertTrue(oldInUse.exists());
	}
}
