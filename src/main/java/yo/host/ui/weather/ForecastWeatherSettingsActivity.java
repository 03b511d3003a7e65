/*
 * Edits the app-wide forecast provider; it works like the global current-weather screen but has no
 * station row. The chooser starts from WeatherManager's global forecast default and forecast
 * provider, with the default entry labelled "Auto". Nothing is saved until back. On back with a
 * change, if the selected location has its own forecast provider, a Yes/No dialog asks whether to
 * clear that override. Either answer saves the global id and finishes.
 */
package yo.host.ui.weather;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import rs.lib.locale.Translation;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherManager;

public class ForecastWeatherSettingsActivity extends AppCompatActivity {
	private ForecastProviderChooser providerChooser;
	private WeatherSettingsModel weatherSettings;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.forecast_weather_settings_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		setTitle(Translation.translate("Weather forecast"));

		weatherSettings = new WeatherSettingsModel();
		weatherSettings.loadSelectedLocation();

		LocationInfo locationInfo = weatherSettings.getLocationInfo();

		providerChooser = new ForecastProviderChooser(this);
		providerChooser.setDefaultLabel(Translation.translate("Auto"));
		providerChooser.setLocationInfo(locationInfo);
		providerChooser.setDefaultProviderId(WeatherManager.geti().getDefaultProviderId("forecast"));
		providerChooser.setSelectedProviderId(WeatherManager.geti().getForecastProviderId());
		providerChooser.start();
	}

	@Override
	protected void onDestroy() {
		providerChooser.dispose();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// No change: normal back. A change with no location override: save, then close. A change
		// with an override: return keeps the screen open until a dialog button saves and finishes.
		boolean changes = providerChooser.isChanged();

		if (changes) {
			// The location has its own provider, so ask before overriding it
			String locationProviderId = weatherSettings.getForecastProviderId();
			if (locationProviderId != null) {
				confirmUseProvider();
				return;
			} else {
				saveProviderChoice(false);
			}
		}

		super.onBackPressed();
	}

	/**
	 * The message shows the provider that will apply, using the default forecast provider's name
	 * when "Auto" is chosen, together with the selected location's name. Dismissing the dialog
	 * without a button saves nothing.
	 */
	private void confirmUseProvider() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setMessage(Translation.translate("Do you want to use \"{0}\" for \"{1}\"?", providerDisplayName(), weatherSettings.getLocationInfo().getName()));
		ad.setPositiveButton(Translation.translate("Yes"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveProviderChoice(true);
				finish();
			}
		});
		ad.setNegativeButton(Translation.translate("No"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveProviderChoice(false);
				finish();
			}
		});
		AlertDialog idAlert = ad.create();
		idAlert.show();
	}

	/**
	 * Clears the location's forecast override first when asked, then stores the global forecast
	 * id; null means the Auto default.
	 */
	private void saveProviderChoice(boolean clearLocationOverride) {
		String providerId = selectedProviderId();
		if (clearLocationOverride) {
			weatherSettings.clearLocationProvider("forecast");
		}
		weatherSettings.setGlobalProviderId(providerId, "forecast");
	}

	private String providerDisplayName() {
		String providerId = selectedProviderId();
		if (providerId == null) {
			providerId = WeatherManager.geti().getDefaultProviderId("forecast");
		}
		return WeatherManager.getProviderName(providerId);
	}

	/**
	 * An empty id from the chooser becomes null, the form used both for saving and for the
	 * display-name fallback.
	 */
	private String selectedProviderId() {
		String result = providerChooser.getSelectedProviderId();
		if ("".equals(result)) result = null;
		return result;
	}
}
