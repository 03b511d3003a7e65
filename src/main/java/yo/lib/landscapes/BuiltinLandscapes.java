/*
 * Tells whether an id is one of the bundled landscapes by a linear, case-sensitive scan of
 * BundledLandscapes.ITEMS; null gives false.
 */
package yo.lib.landscapes;

import yo.lib.bundle.BundledLandscapes;

public class BuiltinLandscapes {
	public static boolean isBuiltin(String id) {
		for (BundledLandscapes.Item item : BundledLandscapes.ITEMS) {
			if (item.id.equals(id)) return true;
		}
		return false;
	}
}
