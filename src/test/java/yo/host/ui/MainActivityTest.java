/*
 * Starts the launcher activity under Robolectric, prints the text of every TextView in its window,
 * and checks that the selected location and its landscape are shown. It then clicks the Landscapes
 * and Weather buttons in turn. After each click it reads the started intent from the shadow and
 * checks the target activity, plus the extras handed to the landscape organizer.
 */
package yo.host.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yo.app.R;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.options.WeatherSettingsActivity;

/**
 * The start, as the README runs it: prints what the launcher's screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Walks the view tree depth first and appends each TextView's text followed by a newline, so
	 * texts come out in child order.
	 */
	private static void print(View view, StringBuilder out) {
		if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
		}
	}

	@Test
	public void showsTheSelectedLocationAndOpensLandscapesAndWeather() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		StringBuilder screen = new StringBuilder();
		print(activity.getWindow().getDecorView(), screen);
		System.out.println(screen);
		// The location name and the landscape line must be adjacent TextViews in traversal order
		// for this substring to match.
		assertTrue(screen.toString().contains("Prague\nLandscape: Town"));

		activity.findViewById(R.id.landscapes).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LandscapeOrganizerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("gn:3067696", intent.getStringExtra("resolvedLocationId"));
		assertEquals("com.yowindow.town", intent.getStringExtra("selectedLandscapeId"));
		assertEquals(5, intent.getStringArrayListExtra("ids").size());

		activity.findViewById(R.id.weather).performClick();
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WeatherSettingsActivity.class.getName(), intent.getComponent().getClassName());
	}
}
