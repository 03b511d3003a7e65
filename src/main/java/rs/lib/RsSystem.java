package rs.lib;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Looper;

/**
 * The app's context and main thread, set up by the start.
 */
public class RsSystem {
	private static RsSystem instance;

	public final Looper mainThread = Looper.getMainLooper();
	private final Context context;

	public RsSystem(Context context) {
		this.context = context;
		instance = this;
	}

	public static RsSystem geti() {
		return instance;
	}

	public Context getContext() {
		return context;
	}

	public AssetManager getAssets() {
		return context.getAssets();
	}
}
