package yo.host.ui.weather;

import android.app.Activity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import rs.lib.event.Signal;
import rs.lib.locale.Translation;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherManager;

/**
 * Radio choices in the screen's RadioGroup "provider_chooser": the default entry (reported as "")
 * and one per provider of the type. Button ids are positions + 1.
 */
public class ProviderChooser {
	/**
	 * Dispatched when the selection changes after start().
	 */
	public final Signal onChange = new Signal();

	private final Activity activity;
	private final ArrayList<String> ids = new ArrayList<>();
	private RadioGroup group;
	private String defaultLabel;
	private String defaultProviderId;
	private String selectedProviderId;
	private boolean changed;

	ProviderChooser(Activity activity, String type) {
		this.activity = activity;
		ids.add("");
		ids.addAll(WeatherManager.getProviderIds(type));
	}

	/**
	 * The choices do not depend on the location.
	 */
	public void setLocationInfo(LocationInfo locationInfo) {
	}

	public void setDefaultLabel(String label) {
		defaultLabel = label;
	}

	/**
	 * Named on the default entry.
	 */
	public void setDefaultProviderId(String id) {
		defaultProviderId = id;
	}

	/**
	 * Null or "" selects the default entry. After start() this counts as a change even when the
	 * provider stays, since a station picked with it is saved with the choice.
	 */
	public void setSelectedProviderId(String id) {
		selectedProviderId = id;
		if (group == null) return;
		changed = true;
		group.check(position(id) + 1);
	}

	public void start() {
		group = (RadioGroup) activity.findViewById(R.id.provider_chooser);
		String label = defaultLabel != null ? defaultLabel : Translation.translate("Default");
		if (defaultProviderId != null) label += " (" + WeatherManager.getProviderName(defaultProviderId) + ")";
		for (int i = 0; i < ids.size(); i++) {
			RadioButton button = new RadioButton(activity);
			button.setId(i + 1);
			button.setText(i == 0 ? label : WeatherManager.getProviderName(ids.get(i)));
			group.addView(button);
		}
		group.check(position(selectedProviderId) + 1);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				changed = true;
				onChange.dispatch(ProviderChooser.this);
			}
		});
	}

	public boolean isChanged() {
		return changed;
	}

	/**
	 * "" for the default entry.
	 */
	public String getSelectedProviderId() {
		return ids.get(group.getCheckedRadioButtonId() - 1);
	}

	public void dispose() {
		onChange.removeAll();
		if (group != null) group.setOnCheckedChangeListener(null);
	}

	/**
	 * An id of no provider of the type is the default entry.
	 */
	private int position(String id) {
		return Math.max(0, ids.indexOf(id));
	}
}
