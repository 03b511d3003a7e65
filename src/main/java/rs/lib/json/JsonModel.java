package rs.lib.json;

import android.os.Handler;

import org.json.JSONObject;

import rs.lib.RsSystem;

/**
 * A JSON data object; invalidate() marks it dirty and has apply() run once on the main thread.
 */
public class JsonModel {
	private JSONObject data = new JSONObject();
	private boolean invalid;
	private boolean applyPosted;

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public void invalidate() {
		invalid = true;
		if (applyPosted) return;
		applyPosted = true;
		new Handler(RsSystem.geti().mainThread).post(new Runnable() {
			@Override
			public void run() {
				applyPosted = false;
				apply();
			}
		});
	}

	public void apply() {
		if (!invalid) return;
		invalid = false;
		doValidate();
	}

	protected void doValidate() {
	}
}
