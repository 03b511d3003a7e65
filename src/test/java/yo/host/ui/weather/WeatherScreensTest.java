/*
 * Walks the weather settings screens through their views, with Prague as the selected location.
 * Helpers click a row, read the started intent and build that screen from it. They then hand the
 * finished screen's result back to its parent with receiveResult, so the parent's summaries
 * refresh as on a real return. Tests check provider choices and summaries, the dialog asking
 * whether a picked global provider should apply to Prague, and station picking with the warning
 * for private stations. They also check per-location settings saved on back, and that restarts
 * reload what was saved.
 */
package yo.host.ui.weather;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.TestSupport.idle;
import static yo.host.TestSupport.restart;
import static yo.host.TestSupport.startWith;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import yo.app.R;
import yo.host.ui.options.LocationWeatherSettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.host.ui.view.PropertyView;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.WeatherManager;

/**
 * The weather settings screens, driven through their views; Prague is the selected location.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherScreensTest {
	/**
	 * Id the tests treat as Prague, the selected location.
	 */
	private static final String PRAGUE = "gn:3067696";

	private static LocationInfo loc(String id) {
		return LocationInfoCollection.geti().get(id);
	}

	private static String summary(Activity a, int row) {
		// Reads the summary text of a PropertyView row.
		return ((PropertyView) a.findViewById(row)).getSummary().getText().toString();
	}

	private static Activity start(Class<? extends Activity> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static Activity start(Class<? extends Activity> screen, String locationId) {
		// Builds the screen with only extra_location_id, the same extra the location screen passes
		// when it opens its two screens.
		return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("extra_location_id", locationId));
	}

	/** Clicks the row and starts the screen it opens. */
	private static Activity open(Activity from, int row, Class<? extends Activity> screen) {
		from.findViewById(row).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return start(screen, intent);
	}

	/** Hands the finished screen's result to the screen that opened it. */
	private static void deliver(Activity screen, Activity parent) {
		assertTrue(screen.isFinishing());
		// Uses the screen's own starting intent as the request, so the parent sees the result
		// under the intent it started.
		shadowOf(parent).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/**
	 * Presses back, runs pending main-looper work, and returns the result code the screen finished
	 * with.
	 */
	private static int back(Activity screen) {
		screen.onBackPressed();
		idle();
		assertTrue(screen.isFinishing());
		return shadowOf(screen).getResultCode();
	}

	private static List<String> choices(Activity a) {
		RadioGroup group = a.findViewById(R.id.provider_chooser);
		List<String> result = new ArrayList<>();
		// Lists radio button labels in child order; pick uses the same indexes.
		for (int i = 0; i < group.getChildCount(); i++) result.add(((RadioButton) group.getChildAt(i)).getText().toString());
		return result;
	}

	private static void pick(Activity a, int choice) {
		((RadioGroup) a.findViewById(R.id.provider_chooser)).getChildAt(choice).performClick();
	}

	private static void answer(String message, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Matches only the start of the newest dialog's message, then clicks the given button and
		// idles.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(message));
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void weatherScreenShowsProvidersAndLocationAndRefreshesOnReturn() throws Exception {
		Activity w = Robolectric.setupActivity(WeatherSettingsActivity.class);
		// With nothing chosen yet, both global providers show Default; the location row's title is
		// the location name, and its summary may span three lines.
		assertEquals("Default", summary(w, R.id.current_provider_property));
		assertEquals("Default", summary(w, R.id.forecast_provider_property));
		PropertyView row = w.findViewById(R.id.location_provider_property);
		assertEquals("Prague", row.getTitle().getText().toString());
		assertEquals(3, row.getSummary().getMaxLines());
		open(w, R.id.forecast_provider_property, ForecastWeatherSettingsActivity.class);

		Activity c = open(w, R.id.current_provider_property, CurrentWeatherSettingsActivity.class);
		// Index 2 is Yr.no in the current provider list; back plus deliver refreshes the parent's
		// summary.
		pick(c, 2);
		back(c);
		deliver(c, w);
		assertEquals("Yr.no", summary(w, R.id.current_provider_property));

		// As a new user: the selected location's own current provider.
		Activity l = open(w, R.id.location_provider_property, LocationWeatherSettingsActivity.class);
		c = open(l, R.id.current_weather_property, CurrentWeatherLocationSettingsActivity.class);
		pick(c, 1);
		back(c);
		deliver(c, l);
		back(l);
		deliver(l, w);
		// The location summary lists both location providers on two lines, and the forecast one
		// stays Default.
		String text = "Current weather: METAR\nWeather forecast: Default";
		assertEquals(text, summary(w, R.id.location_provider_property));

		// Both the global choice and the location choice are read back after the restart.
		restart();
		w = Robolectric.setupActivity(WeatherSettingsActivity.class);
		assertEquals("Yr.no", summary(w, R.id.current_provider_property));
		assertEquals(text, summary(w, R.id.location_provider_property));
	}

	@Test
	public void currentScreenSetsTheGlobalProviderAndAsksAboutTheLocationsOwn() throws Exception {
		Activity c = Robolectric.setupActivity(CurrentWeatherSettingsActivity.class);
		// The Auto label names the provider in effect, here METAR, and the station row shows the
		// default station LKKB.
		assertEquals(Arrays.asList("Auto (METAR)", "METAR", "Yr.no"), choices(c));
		assertEquals("LKKB (Default)", summary(c, R.id.station_property));
		Activity p = open(c, R.id.station_property, StationPickerActivity.class);
		ListView list = (ListView) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
		// Picking the first list entry returns LKKB, and the Default suffix goes away.
		list.performItemClick(null, 0, 0);
		deliver(p, c);
		assertEquals("LKKB", summary(c, R.id.station_property));

		// The picked station is the location's own, with its provider: back asks about it.
		pick(c, 2);
		c.onBackPressed();
		// Declining keeps Prague's own provider as metar, while the global provider still becomes
		// yrno.
		answer("Do you want to use \"Yr.no\" for \"Prague\"?", BUTTON_NEGATIVE);
		assertTrue(c.isFinishing());
		assertEquals("yrno", WeatherManager.geti().getCurrentProviderId());
		assertEquals("metar", loc(PRAGUE).getCurrentProviderId());

		c = Robolectric.setupActivity(CurrentWeatherSettingsActivity.class);
		pick(c, 1);
		c.onBackPressed();
		// Accepting sets the global provider and clears Prague's own, and the picked station LKKB
		// stays on Prague after the restart.
		answer("Do you want to use \"METAR\" for \"Prague\"?", BUTTON_POSITIVE);
		assertTrue(c.isFinishing());
		restart();
		assertEquals("metar", WeatherManager.geti().getCurrentProviderId());
		assertNull(loc(PRAGUE).getCurrentProviderId());
		assertEquals("LKKB", loc(PRAGUE).getStationInfo().getCleanId());
	}

	@Test
	public void forecastScreenSetsTheGlobalProviderAndClearsTheLocationsOwn() throws Exception {
		// Prague's own forecast provider is set first so that the question is asked; accepting
		// clears it and makes yrno the global provider.
		loc(PRAGUE).setForecastProviderId("yrno");
		Activity f = Robolectric.setupActivity(ForecastWeatherSettingsActivity.class);
		assertEquals(Arrays.asList("Auto (Yr.no)", "Yr.no"), choices(f));
		pick(f, 1);
		f.onBackPressed();
		answer("Do you want to use \"Yr.no\" for \"Prague\"?", BUTTON_POSITIVE);
		assertTrue(f.isFinishing());
		restart();
		assertEquals("yrno", WeatherManager.geti().getForecastProviderId());
		assertNull(loc(PRAGUE).getForecastProviderId());
	}

	@Test
	public void locationScreenOpensItsTwoScreensForTheLocation() {
		Activity l = Robolectric.setupActivity(LocationWeatherSettingsActivity.class);
		// Started without extras, the screen titles itself Prague and passes Prague's id to both
		// screens it opens.
		assertEquals("Prague", l.getTitle().toString());
		Activity c = open(l, R.id.current_weather_property, CurrentWeatherLocationSettingsActivity.class);
		assertEquals(PRAGUE, c.getIntent().getStringExtra("extra_location_id"));
		Activity f = open(l, R.id.forecast_weather_property, ForecastWeatherLocationSettingsActivity.class);
		assertEquals(PRAGUE, f.getIntent().getStringExtra("extra_location_id"));
		pick(f, 1);
		back(f);
		deliver(f, l);
		assertEquals("Yr.no", summary(l, R.id.forecast_weather_property));
	}

	@Test
	public void locationCurrentScreenAppliesPicksAndSavesOnBack() throws Exception {
		// Back with no change returns RESULT_CANCELED.
		assertEquals(RESULT_CANCELED, back(start(CurrentWeatherLocationSettingsActivity.class, PRAGUE)));

		Activity c = start(CurrentWeatherLocationSettingsActivity.class, PRAGUE);
		pick(c, 2);
		c.findViewById(R.id.station_property).performClick();
		Intent request = shadowOf(c).getNextStartedActivity();
		// A station result naming a pws station under the metar provider, delivered twice: the
		// warning's negative button keeps the default station, and the positive one takes KNY12.
		Intent pws = new Intent().putExtra("extraProviderId", "metar").putExtra("extraStationId", "pws:KNY12")
				.putExtra("extraStationJson", "{id: 'pws:KNY12', name: 'Soho', type: 'pws'}");
		shadowOf(c).receiveResult(request, RESULT_OK, pws);
		answer("Private Weather Stations may not be reliable.", BUTTON_NEGATIVE);
		assertEquals("LKKB (Default)", summary(c, R.id.station_property));
		shadowOf(c).receiveResult(request, RESULT_OK, pws);
		answer("Private Weather Stations may not be reliable.", BUTTON_POSITIVE);
		assertEquals("KNY12 Soho", summary(c, R.id.station_property));

		// Back after changes returns RESULT_OK, and both the station and the provider are saved
		// for Prague.
		assertEquals(RESULT_OK, back(c));
		restart();
		assertEquals("pws:KNY12", loc(PRAGUE).getStationInfo().getId());
		assertEquals("metar", loc(PRAGUE).getCurrentProviderId());
	}

	@Test
	public void locationForecastScreenSavesOnBack() throws Exception {
		// gn:2643743 is not the selected location; the screen still titles itself London from the
		// id.
		Activity f = start(ForecastWeatherLocationSettingsActivity.class, "gn:2643743");
		assertEquals("London", f.getTitle().toString());
		pick(f, 1);
		assertEquals(RESULT_OK, back(f));
		restart();
		assertEquals("yrno", loc("gn:2643743").getForecastProviderId());
	}

	@Test
	public void savedProvidersOfTheWrongTypeShowAsDefault() throws Exception {
		// An unknown current provider id, and a forecast provider id that the forecast list does
		// not offer, both show as Default.
		startWith("options.json", "{recentLocations: {selectedId: 'gn:3067696', location: [{id: 'gn:3067696'}]},"
				+ " weather: {currentProviderId: 'gone', forecastProviderId: 'metar'}}");
		Activity w = Robolectric.setupActivity(WeatherSettingsActivity.class);
		assertEquals("Default", summary(w, R.id.current_provider_property));
		assertEquals("Default", summary(w, R.id.forecast_provider_property));
		Activity f = open(w, R.id.forecast_provider_property, ForecastWeatherSettingsActivity.class);
		assertEquals(1, ((RadioGroup) f.findViewById(R.id.provider_chooser)).getCheckedRadioButtonId());
	}
}
