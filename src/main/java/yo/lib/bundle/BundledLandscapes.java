/*
 * Lists the five landscapes shipped with the app as id and display name pairs, and builds a
 * LandscapeInfo for one with a manifest holding only its name. BuiltinLandscapes checks ids
 * against this table.
 */
package yo.lib.bundle;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeManifest;

/**
 * The landscapes that ship with the app.
 */
public class BundledLandscapes {
	public static class Item {
		public final String id;
		public final String name;

		Item(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/**
	 * FavoriteLandscapes.FALLBACK_ID names the last entry, "com.yowindow.village".
	 */
	public static final Item[] ITEMS = {
			new Item("com.yowindow.town", "Town"),
			new Item("com.yowindow.valley", "Valley"),
			new Item("com.yowindow.oriental", "Oriental"),
			new Item("com.yowindow.seaside", "Seaside"),
			new Item("com.yowindow.village", "Village")
	};

	public static LandscapeInfo createInfo(String folder, Item item) {
		LandscapeInfo info = new LandscapeInfo(item.id);
		info.setManifest(new LandscapeManifest(item.name));
		return info;
	}
}
