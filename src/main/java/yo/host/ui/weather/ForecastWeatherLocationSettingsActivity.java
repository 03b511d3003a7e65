/*
 * Chooses the forecast provider for one location, given by extra_location_id or else the selected
 * location, through a ForecastProviderChooser whose default entry is labelled "Auto". Each change
 * is written to the WeatherSettingsModel at once with the false flag. On back, a changed selection
 * is written again with the flag true and RESULT_OK is set before finish; otherwise the default
 * back handling runs. The chooser is disposed in onDestroy.
 */
package yo.host.ui.weather;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Translation;

import yo.app.R;
import yo.lib.model.location.LocationInfo;

public class ForecastWeatherLocationSettingsActivity extends AppCompatActivity {
	private ForecastProviderChooser providerChooser;
	private WeatherSettingsModel locationSettings;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forecast_weather_location_settings_activity);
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

		providerChooser = new ForecastProviderChooser(this);
		providerChooser.setDefaultLabel(Translation.translate("Auto"));

		providerChooser.setLocationInfo(locationInfo);
		providerChooser.setDefaultProviderId(locationSettings.getDefaultProviderId("forecast"));
		// Seeded with the location's forecast default and its own forecast provider before
		// start(). The change listener is added only after start(), so it sees only later onChange
		// events.
		providerChooser.setSelectedProviderId(locationSettings.getForecastProviderId());

		providerChooser.start();
		providerChooser.onChange.add(providerListener);
	}

	@Override
	public void onBackPressed() {
		// An empty selection becomes null before the final write with the true flag, as in
		// providerListener.
		boolean changes = providerChooser.isChanged();

		Intent intent = new Intent();

		if (changes) {
			String value = providerChooser.getSelectedProviderId();
			if ("".equals(value)) {
				value = null;
			}
			locationSettings.setForecastProviderId(value, true);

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
	 * Live update on each chooser change; an empty id is stored as null.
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

	private void applyProvider(String providerId) {
		locationSettings.setForecastProviderId(providerId, false);
	}
}
