package yo.host.model;

import yo.host.model.options.LicenseOptions;
import yo.lib.landscapes.BuiltinLandscapes;
import yo.lib.model.landscape.FavoriteLandscapes;

public class LicenseManager {
	/**
	 * In the free version every bundled landscape but the village is a demo.
	 */
	public boolean isDemoLandscape(String id) {
		return !LicenseOptions.isFullVersion() && BuiltinLandscapes.isBuiltin(id) && !FavoriteLandscapes.FALLBACK_ID.equals(id);
	}
}
