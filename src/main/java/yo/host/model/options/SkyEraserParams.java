package yo.host.model.options;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

import rs.lib.RsSystem;

/**
 * The sky eraser's settings, kept here between its runs: handed to it in a Bundle and taken back.
 */
public class SkyEraserParams {
	private static SharedPreferences getPreferences() {
		return RsSystem.geti().getContext().getSharedPreferences("sky_eraser", Context.MODE_PRIVATE);
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		for (Map.Entry<String, ?> entry : getPreferences().getAll().entrySet()) {
			bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
		}
		return bundle;
	}

	public void fromBundle(Bundle bundle) {
		SharedPreferences.Editor editor = getPreferences().edit();
		for (String key : bundle.keySet()) {
			editor.putString(key, String.valueOf(bundle.get(key)));
		}
		editor.apply();
	}
}
