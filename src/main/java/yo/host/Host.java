package yo.host;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.util.Collections;

import rs.lib.AppServices;
import rs.lib.RsSystem;
import yo.app.VideoAd;
import yo.host.model.HostModel;
import yo.host.model.options.HostOptions;

/**
 * The application: sets up the system, the model and the options, read from the app's files
 * folder.
 */
public class Host extends Application {
	private static Host instance;

	public FirebaseAnalytics analytics;
	private HostModel model;
	private FirebaseRemoteConfig remoteConfig;
	private VideoAd pendingVideoAd;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		new RsSystem(this);
		analytics = AppServices.getInstance().analytics;
		remoteConfig = FirebaseRemoteConfig.getInstance();
		remoteConfig.setDefaults(Collections.<String, Object>singletonMap("landscape_unlock_timeout_days", 3L));
		model = new HostModel();

		HostOptions options = HostOptions.getInstance();
		options.filePath = new File(getFilesDir(), "options.json").getPath();
		boolean firstStart = !new File(options.filePath).exists();
		options.load();
		options.addListeners();
		// Without an options file (a first start, or a save cut off) the state read is saved: the
		// location manager's change rewrites the file.
		if (firstStart) model.getLocationManager().apply();
	}

	public static Host geti() {
		return instance;
	}

	public static Host getInstance() {
		return instance;
	}

	public HostModel getModel() {
		return model;
	}

	public FirebaseRemoteConfig getRemoteConfig() {
		return remoteConfig;
	}

	/**
	 * A video ad loaded ahead, for the next screen that unlocks with one.
	 */
	public VideoAd getPendingVideoAd() {
		return pendingVideoAd;
	}

	public void setPendingVideoAd(VideoAd ad) {
		pendingVideoAd = ad;
	}
}
