/*
 * Shows the selected location's weather settings as two rows, current weather and forecast, each
 * summarizing the provider the location has pending in WeatherSettingsModel, or "Default" when it
 * has none. The model is loaded once in onCreate for the selected location. Tapping a row starts
 * the matching settings screen with the location's id. Every return from such a screen reloads the
 * model from the LocationInfo and rebinds both summaries.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import rs.lib.locale.Translation;

import yo.app.R;
import yo.host.ui.view.PropertyView;
import yo.host.ui.weather.CurrentWeatherLocationSettingsActivity;
import yo.host.ui.weather.ForecastWeatherLocationSettingsActivity;
import yo.host.ui.weather.WeatherSettingsModel;

/**
 * The selected location's own weather settings: a current weather row and a forecast row, each
 * opening its screen for the location.
 */
public class LocationWeatherSettingsActivity extends AppCompatActivity {
	private WeatherSettingsModel weatherSettings;
	private PropertyView currentProperty;
	private PropertyView forecastProperty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.location_weather_settings_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The model must be loaded before setTitle and bindSummaries, which both read its
		// location; loadSelectedLocation resolves "#home" to the home id first.
		weatherSettings = new WeatherSettingsModel();
		weatherSettings.loadSelectedLocation();
		setTitle(weatherSettings.getLocationInfo().getName());

		currentProperty = (PropertyView) findViewById(R.id.current_weather_property);
		currentProperty.setTitle(Translation.translate("Current weather"));
		currentProperty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				open(CurrentWeatherLocationSettingsActivity.class, 1);
			}
		});

		forecastProperty = (PropertyView) findViewById(R.id.forecast_weather_property);
		forecastProperty.setTitle(Translation.translate("Weather forecast"));
		forecastProperty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				open(ForecastWeatherLocationSettingsActivity.class, 2);
			}
		});

		bindSummaries();
	}

	/**
	 * Runs for any request and result code, so a cancelled screen refreshes too; reload() drops
	 * pending values and copies what the child screen committed to the LocationInfo.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		weatherSettings.reload();
		bindSummaries();
	}

	private void open(Class<?> screen, int requestCode) {
		Intent intent = new Intent(this, screen);
		// The child screens look the location up by this id, so they edit this location even if
		// the selection changes meanwhile.
		intent.putExtra("extra_location_id", weatherSettings.getLocationInfo().getId());
		startActivityForResult(intent, requestCode);
	}

	private void bindSummaries() {
		// The current row gets two lines, provider label then station summary, which falls back to
		// the server's station marked "(Default)" or to "Default" alone.
		currentProperty.setSummary(WeatherSettingsModel.providerLabel(weatherSettings.getCurrentProviderId()) + "\n" + weatherSettings.getStationSummary());
		forecastProperty.setSummary(WeatherSettingsModel.providerLabel(weatherSettings.getForecastProviderId()));
	}
}
