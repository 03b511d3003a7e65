/*
 * Shows the top-level weather settings screen with three rows: the global current-weather
 * provider, the global forecast provider and the selected location's weather. onCreate loads the
 * selected location into a WeatherSettingsModel and binds each row. Each row opens a sub-screen
 * with its own request code: 1, 2 or 3. When a sub-screen returns, onActivityResult reloads the
 * model if a provider screen was shown and rebinds that row. For codes 1 to 3 it then rebinds the
 * location row, so the location summary is refreshed too.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import rs.lib.locale.Translation;
import rs.lib.util.ObjectUtil;

import yo.app.R;
import yo.host.ui.view.PropertyView;
import yo.host.ui.weather.CurrentWeatherSettingsActivity;
import yo.host.ui.weather.ForecastWeatherSettingsActivity;
import yo.host.ui.weather.WeatherSettingsModel;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherManager;

public class WeatherSettingsActivity extends AppCompatActivity {
	/**
	 * Loaded once in onCreate and reloaded after either provider sub-screen returns; the location
	 * row reads its name and summary from it.
	 */
	private WeatherSettingsModel weatherSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.weather_settings_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		setTitle(Translation.translate("Weather"));

		// The location must be loaded before bindLocationProvider runs, because that method reads
		// getLocationInfo from this model.
		weatherSettings = new WeatherSettingsModel();
		weatherSettings.loadSelectedLocation();

		TextView labelTextView = (TextView) findViewById(R.id.default_label);
		labelTextView.setText(Translation.translate("Default"));

		bindCurrentProvider();

		bindForecastProvider();

		bindLocationProvider();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The result code is not checked, so any return from code 1 or 2 reloads the model. Code 3
		// skips the reload but still reaches the location-row rebind below. Unknown codes go to
		// super and return before it.
		switch (requestCode) {
			case 1:
				weatherSettings.reload();
				bindCurrentProvider();
				break;
			case 2:
				weatherSettings.reload();
				bindForecastProvider();
				break;
			case 3:
				break;
			default:
				super.onActivityResult(requestCode, resultCode, intent);
				return;
		}

		bindLocationProvider();
	}

	private void bindCurrentProvider() {
		PropertyView propertyView = (PropertyView) findViewById(R.id.current_provider_property);
		propertyView.setTitle(Translation.translate("Current weather"));

		// The summary is read from WeatherManager rather than from the model; a null resolved id
		// is shown as the translated "Default".
		WeatherManager weatherManager = WeatherManager.geti();
		String currentWeatherProviderId = weatherManager.resolveCurrentProviderId();
		propertyView.setSummary(describeProvider("current", currentWeatherProviderId));

		propertyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(WeatherSettingsActivity.this, CurrentWeatherSettingsActivity.class);
				// Request code 1 is matched by onActivityResult, which reloads the model and
				// rebinds this row.
				startActivityForResult(intent, 1);
			}
		});
	}

	private void bindForecastProvider() {
		PropertyView propertyView = (PropertyView) findViewById(R.id.forecast_provider_property);
		propertyView.setTitle(Translation.translate("Weather forecast"));

		WeatherManager weatherManager = WeatherManager.geti();
		String selectedForecastProviderId = weatherManager.resolveForecastProviderId();
		propertyView.setSummary(describeProvider("forecast", selectedForecastProviderId));

		propertyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(WeatherSettingsActivity.this, ForecastWeatherSettingsActivity.class);
				// Request code 2 is matched by onActivityResult, which reloads the model and
				// rebinds the forecast row.
				startActivityForResult(intent, 2);
			}
		});
	}

	private void bindLocationProvider() {
		PropertyView propertyView = (PropertyView) findViewById(R.id.location_provider_property);

		LocationInfo locationInfo = weatherSettings.getLocationInfo();
		propertyView.setTitle(locationInfo.getName());
		propertyView.setSummary(weatherSettings.getLocationWeatherSummary());
		// The location summary can span several lines, so the row allows up to three.
		propertyView.getSummary().setMaxLines(3);

		propertyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(WeatherSettingsActivity.this, LocationWeatherSettingsActivity.class);
				startActivityForResult(intent, 3);
			}
		});
	}

	/**
	 * Maps a provider id to a display label: a null id becomes the translated "Default", and any
	 * other id is looked up through WeatherManager.getProviderName.
	 */
	private String describeProvider(String type, String providerId) {
		String label;
		if (ObjectUtil.equal(providerId, null)) {
			label = Translation.translate("Default");
		} else {
			label = WeatherManager.getProviderName(providerId);
		}

		return label;
	}
}
