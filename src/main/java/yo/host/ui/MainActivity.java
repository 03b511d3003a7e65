/*
 * onCreate wires the two buttons with translated labels, and onResume refreshes the location text
 * each time the screen returns. openLandscapes passes the favorite ids and the resolved location
 * and landscape to the organizer as intent extras.
 */
package yo.host.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import rs.lib.locale.Translator;

import yo.app.R;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * The start: shows the selected location with its landscape, and opens the landscapes and the
 * weather settings.
 */
public class MainActivity extends AppCompatActivity {
	private TextView locationView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		// Kept in a field because onResume rewrites its text.
		locationView = (TextView) findViewById(R.id.location);

		Button button = (Button) findViewById(R.id.landscapes);
		button.setText(Translator.translate("Landscapes"));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLandscapes();
			}
		});
		button = (Button) findViewById(R.id.weather);
		button.setText(Translator.translate("Weather"));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, WeatherSettingsActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requires the resolved selected location to be in LocationInfoCollection; its landscape
		// may still be missing from LandscapeInfoCollection.
		LocationInfo info = LocationInfoCollection.geti().get(getSelectedLocationId());
		LandscapeInfo landscape = LandscapeInfoCollection.geti().get(info.resolveLandscapeId());
		// Falls back to the landscape id when the info or its manifest is missing, e.g. an unknown
		// id "x" shows "Landscape: x".
		String landscapeName = landscape != null && landscape.hasManifest() ? landscape.getManifest().getName() : info.resolveLandscapeId();
		locationView.setText(info.getName() + "\n" + Translator.translate("Landscape") + ": " + landscapeName);
	}

	private String getSelectedLocationId() {
		LocationManager locationManager = Host.geti().getModel().getLocationManager();
		// The selected id goes through resolveId before lookup; onResume and openLandscapes both
		// depend on this.
		return locationManager.resolveId(locationManager.getSelectedId());
	}

	private void openLandscapes() {
		HostModel model = Host.geti().getModel();
		String locationId = getSelectedLocationId();
		String landscapeId = LocationInfoCollection.geti().get(locationId).resolveLandscapeId();
		LandscapeInfo landscape = LandscapeInfoCollection.geti().get(landscapeId);

		Intent intent = new Intent(this, LandscapeOrganizerActivity.class);
		// Copied into an ArrayList because putStringArrayListExtra requires one.
		intent.putStringArrayListExtra("ids", new ArrayList<>(model.getFavoriteLandscapes().getIds()));
		intent.putExtra("selectedLandscapeId", landscapeId);
		intent.putExtra("resolvedLocationId", locationId);
		intent.putExtra("extra_show_default_landscape", true);
		intent.putExtra("extra_current_landscape", landscapeId);
		// Editing is offered only for a landscape found in the collection that reports itself
		// editable.
		intent.putExtra("extra_edit_enabled", landscape != null && landscape.isEditable());
		startActivity(intent);
	}
}
