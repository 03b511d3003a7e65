package yo.host.model;

import yo.host.model.options.LicenseOptions;

public class AppOptions {
	/**
	 * Whether the app is unlocked, which only the full version is.
	 */
	public boolean isUnlocked() {
		return LicenseOptions.isFullVersion();
	}
}
