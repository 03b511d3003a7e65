/*
 * Lets the user pick the current-weather provider and the weather station for one location. The
 * location comes from the extra_location_id extra or, when that is absent, is the selected
 * location. A CurrentProviderChooser lists the providers, and each change is written to the
 * WeatherSettingsModel at once with the false flag. On back, a changed provider is written again
 * with the flag true and RESULT_OK is returned. Tapping the station row opens a station picker
 * with request code 1, whose result is applied after a confirmation for private stations.
 */
package yo.host.ui.weather;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.json.JSONObject;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.locale.Translation;
import rs.lib.util.ObjectUtil;

import yo.app.R;
import yo.host.ui.view.PropertyView;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.StationInfo;

public class CurrentWeatherLocationSettingsActivity extends AppCompatActivity {
	private WeatherSettingsModel locationSettings;
	private PropertyView stationProperty;
	private CurrentProviderChooser providerChooser;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.current_weather_settings_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		String locationId = getIntent().getStringExtra("extra_location_id");
		locationSettings = new WeatherSettingsModel();
		if (locationId == null) {
			locationSettings.loadSelectedLocation();
		} else {
			locationSettings.loadLocation(locationId);
		}

		LocationInfo locationInfo = locationSettings.getLocationInfo();
		setTitle(locationInfo.getName());


		stationProperty = (PropertyView) findViewById(R.id.station_property);
		updateStationProperty();
		stationProperty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				locationSettings.openStationPicker(CurrentWeatherLocationSettingsActivity.this, 1);
			}
		});

		providerChooser = new CurrentProviderChooser(this);

		providerChooser.setLocationInfo(locationInfo);
		// The chooser is seeded with the location's current-weather default and the location's own
		// provider before start(). The change listener is added only after start(), so it sees
		// only onChange events fired from then on.
		providerChooser.setDefaultProviderId(locationSettings.getDefaultProviderId("current"));
		providerChooser.setSelectedProviderId(locationSettings.getCurrentProviderId());

		providerChooser.start();
		providerChooser.onChange.add(providerListener);
	}

	@Override
	public void onBackPressed() {
		// If nothing changed, the default back handling runs and no result is set. Otherwise an
		// empty id from the chooser is stored as null before the final write.
		boolean changes = providerChooser.isChanged();

		Intent intent = new Intent();

		if (changes) {
			String value = providerChooser.getSelectedProviderId();
			if ("".equals(value)) {
				value = null;
			}
			// Written here with the true flag, while live changes from providerListener and
			// applyStation use false.
			locationSettings.setCurrentProviderId(value, true);

			setResult(RESULT_OK, intent);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		providerChooser.dispose();
		super.onDestroy();
	}

	/**
	 * Runs on each chooser change and writes the provider with the false flag. It then refreshes
	 * the station row, whose summary comes from the same model.
	 */
	private EventListener providerListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			String value = providerChooser.getSelectedProviderId();
			if ("".equals(value)) {
				value = null;
			}
			applyProvider(value);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 1:
				handleStationResult(resultCode, intent);
				break;

			default:
				super.onActivityResult(requestCode, resultCode, intent);
				break;
		}
	}

	/**
	 * Cancelled picks change nothing. The result carries the provider id, the station id and the
	 * station JSON; a JSON type of pws marks a private station.
	 */
	private void handleStationResult(int resultCode, Intent intent) {
		if (RESULT_OK != resultCode) {
			return;
		}

		final String providerId = intent.getStringExtra("extraProviderId");
		final String stationId = intent.getStringExtra("extraStationId");

		String json = intent.getStringExtra("extraStationJson");
		JSONObject o = JsonUtil.parse(json);
		final StationInfo stationInfo = StationInfo.fromJson(o);
		boolean isPws = ObjectUtil.equal(JsonUtil.getString(o, "type"), "pws");

		String cleanId = stationId;
		if (isPws) {
			cleanId = "pws:" + cleanId;
		}

		// Private weather stations need a confirmation before they are used
		if (cleanId != null && isPws) {
			String caption = Translation.translate("Warning").toUpperCase();
			String message = Translation.translate("Private Weather Stations may not be reliable.", new String[0]) + "\n\n" + Translation.translate("Do you really want to receive the weather from \"{0}\"?", stationInfo.getCleanId() + " " + stationInfo.getName());

			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setMessage(message);
			ad.setTitle(caption);
			// OK applies the station; Cancel only dismisses the dialog, so the model and the row
			// keep the previous station.
			ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					applyStation(providerId, stationInfo);
				}
			});
			ad.setNegativeButton(Translation.translate("Cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			AlertDialog idAlert = ad.create();
			idAlert.show();
		} else {
			applyStation(providerId, stationInfo);
		}
	}

	/**
	 * Also selects the station's provider in the chooser so the provider list matches the station.
	 * The model write uses the false flag, like live provider changes.
	 */
	private void applyStation(String providerId, StationInfo stationInfo) {
		providerChooser.setSelectedProviderId(providerId);
		locationSettings.setStation(providerId, stationInfo, false);
		updateStationProperty();
	}

	private void applyProvider(String providerId) {
		locationSettings.setCurrentProviderId(providerId, false);
		updateStationProperty();
	}

	/**
	 * Called at startup, after a station is applied and after each provider change.
	 */
	private void updateStationProperty() {
		stationProperty.setTitle(Translation.translate("Weather station"));
		stationProperty.setSummary(locationSettings.getStationSummary());
	}
}
