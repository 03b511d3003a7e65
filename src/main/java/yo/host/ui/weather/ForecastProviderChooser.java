/*
 * Offers the "forecast" weather providers as radio choices, default entry first.
 */
package yo.host.ui.weather;

import android.app.Activity;

/**
 * Forecast providers.
 */
public class ForecastProviderChooser extends ProviderChooser {
	public ForecastProviderChooser(Activity activity) {
		super(activity, "forecast");
	}
}
