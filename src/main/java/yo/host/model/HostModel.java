/*
 * Holds the location manager, widget manager, app options and licence manager as fields, and
 * reaches the favorite landscapes through the LandscapeManager singleton.
 */
package yo.host.model;

import java.util.HashSet;

import rs.lib.unit.UnitManager;
import yo.lib.model.landscape.FavoriteLandscapes;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManager;
import yo.widget.WidgetManager;

/**
 * The app's model; making it makes the library's managers anew.
 */
public class HostModel {
	/**
	 * Every landscape unlocked; a licence switch, off in every build made here.
	 */
	public static final boolean unlimited = false;

	public boolean hasHome;

	/**
	 * Field initializers run before the constructor body, so these four objects are built before
	 * the singletons created below.
	 */
	private final LocationManager locationManager = new LocationManager();
	private final WidgetManager widgetManager = new WidgetManager();
	private final AppOptions options = new AppOptions();
	private final LicenseManager licenseManager = new LicenseManager();

	public HostModel() {
		// The new objects aren't stored here; code reaches them through static geti() accessors,
		// which UnitManager's constructor sets.
		new UnitManager();
		new WeatherManager();
		new LocationInfoCollection();
		new LandscapeInfoCollection();
		// getFavoriteLandscapes() goes through LandscapeManager.geti(), so it relies on this
		// object having been created.
		new LandscapeManager();
	}

	public LocationManager getLocationManager() {
		return locationManager;
	}

	public FavoriteLandscapes getFavoriteLandscapes() {
		return LandscapeManager.geti().getFavoriteLandscapes();
	}

	public WidgetManager getWidgetManager() {
		return widgetManager;
	}

	public AppOptions getOptions() {
		return options;
	}

	public LicenseManager getLicenseManager() {
		return licenseManager;
	}

	/**
	 * A new set of the home, selected, recent and favorite location ids.
	 */
	public HashSet<String> getUsedLocationIds() {
		// Duplicates collapse in the set, e.g. a home that is also a favorite appears once; a null
		// home or selected id is left out.
		HashSet<String> ids = new HashSet<>();
		if (locationManager.getHomeId() != null) ids.add(locationManager.getHomeId());
		if (locationManager.getSelectedId() != null) ids.add(locationManager.getSelectedId());
		ids.addAll(locationManager.getRecentIds());
		ids.addAll(locationManager.getFavoriteIds());
		return ids;
	}
}
