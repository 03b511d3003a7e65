/*
 * Lets the user bind a landscape to one location or leave that location on the global default,
 * through a switch in the hosting activity. init picks the location from the intent and sets the
 * switch. Toggling the switch picks a candidate id and fires landscapeChanged, and setLandscapeId
 * may overwrite that id. save then writes the id to the location or to the favorites default, so
 * init must run first.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import rs.lib.event.Signal;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.landscape.FavoriteLandscapes;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class LandscapeBindingController {
	private Activity activity;
	private LocationInfo location;
	private boolean userChanged;
	private SwitchCompat bindSwitch;
	private String landscapeId;

    /**
     * if true it is landscape selection mode
     */
    private boolean selectionMode;

    private FavoriteLandscapes favoriteLandscapes;

	public Signal landscapeChanged;

	public LandscapeBindingController() {
        landscapeChanged = new Signal();
        favoriteLandscapes = Host.geti().getModel().getFavoriteLandscapes();
    }

	public void init(Activity activity) {
		this.activity = activity;

        Intent intent = activity.getIntent();
        selectionMode = intent.getBooleanExtra("extra_landscape_selection_mode", false);

        // Without this extra, the location comes from the manager's selected id after it passes
        // through resolveId.
        String locationId = intent.getStringExtra("resolvedLocationId");
		if (locationId == null) {
			LocationManager locationManager = Host.geti().getModel().getLocationManager();
			String resolvedId = locationManager.resolveId(locationManager.getSelectedId());
			location = LocationInfoCollection.geti().get(resolvedId);
		} else {
			location = LocationInfoCollection.geti().get(locationId);
		}
		bindSwitch = (SwitchCompat) this.activity.findViewById(R.id.only_for_location_switch);
		bindSwitch.setText(rs.lib.locale.Translator.get("Bind landscape and {0}", new String[]{location.getName()}));

        bindSwitch.setVisibility(selectionMode ? View.GONE : View.VISIBLE);

        String selectedId = location.getLandscapeId();
		// Checked means the location has its own binding; a null, empty or "#global" id all count
		// as unbound.
		boolean isChecked = !"#global".equals(selectedId) && !TextUtils.isEmpty(selectedId);
		bindSwitch.setChecked(isChecked);

        // In selection mode the switch is hidden and gets no listener, so userChanged stays false
        // and saveIfChanged does nothing.
        if (!selectionMode) {
            bindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    onSwitchChanged(isChecked);
                    userChanged = true;
                }
            });
        }
	}

	/**
	 * A bound switch takes the location's resolved landscape and an unbound one takes the
	 * favorites default; in both cases the listeners are told that the id moved.
	 */
	private void onSwitchChanged(boolean checked) {
		if (checked) {
			landscapeId = location.resolveLandscapeId();
		}
		else {
            landscapeId = favoriteLandscapes.resolveDefaultId();
		}
        landscapeChanged.dispatch(null);
	}

    public void setLandscapeId(String landscapeId) {
        this.landscapeId = landscapeId;
    }

    public String getLandscapeId() {
        return landscapeId;
    }

    public LocationInfo getLocation() {
        return location;
    }

	public void save() {
        if (selectionMode) return;
		if (bindSwitch.isChecked()) {
			location.setLandscapeId(landscapeId);
		}
		else {
            // The default first: the location's change purges landscape files that nothing uses.
            favoriteLandscapes.setDefaultId(landscapeId);
			location.setLandscapeId("#global");
		}
        favoriteLandscapes.apply();
	}

	/**
	 * Only a user toggle of the switch counts as a change; calling setLandscapeId alone does not
	 * mark one.
	 */
	public void saveIfChanged() {
		if (userChanged) save();
	}

    public boolean isChanged() {
        return userChanged;
    }
}
