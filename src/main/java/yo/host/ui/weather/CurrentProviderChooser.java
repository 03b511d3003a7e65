/*
 * Offers the "current" weather providers as radio choices, default entry first.
 */
package yo.host.ui.weather;

import android.app.Activity;

/**
 * Current weather providers.
 */
public class CurrentProviderChooser extends ProviderChooser {
	public CurrentProviderChooser(Activity activity) {
		super(activity, "current");
	}
}
