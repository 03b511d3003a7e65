package yo.host.ui.weather;

import android.app.Activity;
import android.content.Intent;

import rs.lib.locale.Translation;

import yo.host.Host;
import yo.host.model.options.HostOptions;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherManager;

/**
 * The weather settings of one location: pending provider ids, committed to the LocationInfo when
 * saved, and the station, committed when picked.
 */
public class WeatherSettingsModel {
	private LocationInfo locationInfo;
	private String currentProviderId;
	private String forecastProviderId;
	private StationInfo stationInfo;

	public void loadSelectedLocation() {
		LocationManager locationManager = Host.geti().getModel().getLocationManager();
		loadLocation(locationManager.resolveId(locationManager.getSelectedId()));
	}

	public void loadLocation(String id) {
		locationInfo = LocationInfoCollection.geti().get(id);
		reload();
	}

	/**
	 * Drops the pending values: copies them again from the location.
	 */
	public void reload() {
		currentProviderId = locationInfo.getCurrentProviderId();
		forecastProviderId = locationInfo.getForecastProviderId();
		stationInfo = locationInfo.getStationInfo();
	}

	public LocationInfo getLocationInfo() {
		return locationInfo;
	}

	/**
	 * The location's own current provider, station and forecast provider, one a line.
	 */
	public String getLocationWeatherSummary() {
		String text = Translation.translate("Current weather") + ": " + providerLabel(locationInfo.getCurrentProviderId());
		StationInfo station = locationInfo.getStationInfo();
		if (station != null) {
			text += "\n" + Translation.translate("Weather station") + ": " + describe(station);
		}
		return text + "\n" + Translation.translate("Weather forecast") + ": " + providerLabel(locationInfo.getForecastProviderId());
	}

	/**
	 * The provider the server recommends for the location, else the global one, else the first of
	 * the type.
	 */
	public String getDefaultProviderId(String type) {
		ServerLocationInfo serverInfo = locationInfo.getServerInfo();
		WeatherManager weatherManager = WeatherManager.geti();
		boolean current = "current".equals(type);
		String id = current ? serverInfo.getCurrentProviderId() : serverInfo.getForecastProviderId();
		if (id == null) {
			id = current ? weatherManager.resolveCurrentProviderId() : weatherManager.resolveForecastProviderId();
		}
		return id != null ? id : weatherManager.getDefaultProviderId(type);
	}

	/**
	 * The pending current provider, null for none of the location's own.
	 */
	public String getCurrentProviderId() {
		return currentProviderId;
	}

	public String getForecastProviderId() {
		return forecastProviderId;
	}

	public void setCurrentProviderId(String id, boolean save) {
		currentProviderId = id;
		if (save) save();
	}

	public void setForecastProviderId(String id, boolean save) {
		forecastProviderId = id;
		if (save) save();
	}

	/**
	 * A picked station becomes the location's at once, with its provider: the global
	 * current-weather screen saves nothing of the location later.
	 */
	public void setStation(String providerId, StationInfo station, boolean save) {
		stationInfo = station;
		currentProviderId = providerId;
		save();
	}

	/**
	 * The pending station, else the server's one marked as the default.
	 */
	public String getStationSummary() {
		if (stationInfo != null) return describe(stationInfo);
		StationInfo serverStation = locationInfo.getServerInfo().getStationInfo();
		if (serverStation != null) {
			return describe(serverStation) + " (" + Translation.translate("Default") + ")";
		}
		return Translation.translate("Default");
	}

	/**
	 * The location's own provider of the type ("current" or "forecast") becomes none, at once.
	 */
	public void clearLocationProvider(String type) {
		if ("current".equals(type)) {
			currentProviderId = null;
			locationInfo.setCurrentProviderId(null);
		} else {
			forecastProviderId = null;
			locationInfo.setForecastProviderId(null);
		}
	}

	/**
	 * Sets the global provider of the type and has the options file rewritten.
	 */
	public void setGlobalProviderId(String id, String type) {
		if ("current".equals(type)) {
			WeatherManager.geti().setCurrentProviderId(id);
		} else {
			WeatherManager.geti().setForecastProviderId(id);
		}
		HostOptions.getMainInstance().invalidate();
	}

	public void openStationPicker(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, StationPickerActivity.class);
		intent.putExtra("extra_location_id", locationInfo.getId());
		activity.startActivityForResult(intent, requestCode);
	}

	private void save() {
		locationInfo.setCurrentProviderId(currentProviderId);
		locationInfo.setForecastProviderId(forecastProviderId);
		locationInfo.setStationInfo(stationInfo);
	}

	/**
	 * The provider's name, or "Default" for none.
	 */
	public static String providerLabel(String id) {
		return id == null ? Translation.translate("Default") : WeatherManager.getProviderName(id);
	}

	static String describe(StationInfo station) {
		return station.getName() == null ? station.getCleanId() : station.getCleanId() + " " + station.getName();
	}
}
