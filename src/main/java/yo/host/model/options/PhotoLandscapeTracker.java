/*
 * Keeps a running count of the photo landscapes made, in the private "photo_landscapes"
 * preferences.
 */
package yo.host.model.options;

import android.content.Context;
import android.content.SharedPreferences;

import rs.lib.RsSystem;

public class PhotoLandscapeTracker {
	/**
	 * Counts the photo landscapes made.
	 */
	public static void recordPhotoLandscape() {
		SharedPreferences preferences = RsSystem.geti().getContext().getSharedPreferences("photo_landscapes", Context.MODE_PRIVATE);
		// The count starts from 0 when none is stored; apply() saves it asynchronously.
		preferences.edit().putInt("count", preferences.getInt("count", 0) + 1).apply();
	}
}
