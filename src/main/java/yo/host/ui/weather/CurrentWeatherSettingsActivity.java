/*
 * Edits the app-wide current-weather provider and the selected location's weather station. The
 * chooser starts from WeatherManager's global default and current provider, with the default entry
 * labelled "Auto". Unlike the per-location screen, provider changes are saved only on back. If the
 * selected location has its own provider, a Yes/No dialog decides whether that override is cleared
 * before the global id is saved; otherwise the global id is saved directly. Station picks from
 * request code 1 go straight into the model, after a confirmation for private stations.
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

import rs.lib.json.JsonUtil;
import rs.lib.locale.Translation;
import rs.lib.util.ObjectUtil;

import yo.app.R;
import yo.host.ui.view.PropertyView;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherManager;

public class CurrentWeatherSettingsActivity extends AppCompatActivity {

	private CurrentProviderChooser providerChooser;
	/**
	 * Holds the selected location; used for the station row, for the check on the location's own
	 * provider and for saving.
	 */
	private WeatherSettingsModel weatherSettings;
	private PropertyView stationProperty;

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
		setTitle(Translation.translate("Current weather"));

		weatherSettings = new WeatherSettingsModel();
		weatherSettings.loadSelectedLocation();

		stationProperty = (PropertyView) findViewById(R.id.station_property);
		updateStationProperty();
		stationProperty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				weatherSettings.openStationPicker(CurrentWeatherSettingsActivity.this, 1);
			}
		});

		LocationInfo locationInfo = weatherSettings.getLocationInfo();

		providerChooser = new CurrentProviderChooser(this);
		providerChooser.setDefaultLabel(Translation.translate("Auto"));
		providerChooser.setLocationInfo(locationInfo);
		providerChooser.setDefaultProviderId(WeatherManager.geti().getDefaultProviderId("current"));
		providerChooser.setSelectedProviderId(WeatherManager.geti().getCurrentProviderId());
		providerChooser.start();
	}

	@Override
	protected void onDestroy() {
		providerChooser.dispose();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Without a change, the back press just closes the screen. With a change and no location
		// override, the choice is saved and the screen closes normally. With an override, return
		// keeps the screen open until a dialog button saves and calls finish itself.
		boolean changes = providerChooser.isChanged();

		if (changes) {
			// The location has its own provider, so ask before overriding it
			String locationProviderId = weatherSettings.getCurrentProviderId();
			if (locationProviderId != null) {
				confirmUseProvider();
				return;
			} else {
				saveProviderChoice(false);
			}
		}

		super.onBackPressed();
	}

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

	private void handleStationResult(int resultCode, Intent intent) {
		// Cancelled picks change nothing.
		if (RESULT_OK != resultCode) {
			return;
		}

		final String providerId = intent.getStringExtra("extraProviderId");
		final String stationId = intent.getStringExtra("extraStationId");

		String json = intent.getStringExtra("extraStationJson");
		JSONObject o = JsonUtil.parse(json);
		final StationInfo stationInfo = StationInfo.fromJson(o);
		// A JSON type of pws marks a private station, which needs the confirmation dialog below.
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
			// OK applies the station; Cancel only dismisses the dialog, keeping the previous
			// station.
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
	 * Unlike the per-location screen, this leaves the provider chooser's selection as the user set
	 * it.
	 */
	private void applyStation(String providerId, StationInfo stationInfo) {
		weatherSettings.setStation(providerId, stationInfo, false);
		updateStationProperty();
	}

	/**
	 * The message names the provider that will apply and the location's name. Yes saves and clears
	 * the location override; No saves the global id but keeps the override. Dismissing the dialog
	 * any other way saves nothing and leaves the screen open.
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
	 * Clears the location's current-weather override first when asked, then sets the global id; a
	 * null id stands for the Auto default.
	 */
	private void saveProviderChoice(boolean clearLocationOverride) {
		String providerId = selectedProviderId();
		if (clearLocationOverride) {
			weatherSettings.clearLocationProvider("current");
		}
		weatherSettings.setGlobalProviderId(providerId, "current");
	}

	/**
	 * Example: if "Auto" is chosen, the selected id is null, so the name shown is that of
	 * WeatherManager's default current-weather provider.
	 */
	private String providerDisplayName() {
		String providerId = selectedProviderId();
		if (providerId == null) {
			providerId = WeatherManager.geti().getDefaultProviderId("current");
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

	private void updateStationProperty() {
		stationProperty.setTitle(Translation.translate("Weather station"));
		stationProperty.setSummary(weatherSettings.getStationSummary());
	}
}
