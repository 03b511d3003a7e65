package yo.wallpaper.model.options;

import android.content.Context;

import rs.lib.RsSystem;

/**
 * The live wallpaper's options, kept by the wallpaper in its own preferences.
 */
public class WallpaperOptions {
	public static String getLandscapeId() {
		return RsSystem.geti().getContext().getSharedPreferences("wallpaper", Context.MODE_PRIVATE).getString("landscapeId", null);
	}
}
