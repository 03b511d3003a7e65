/*
 * Lazily creates a single shared holder for Firebase Analytics; RsSystem must be constructed
 * before the first getInstance() call.
 */
package rs.lib;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AppServices {
	private static AppServices instance;

	public final FirebaseAnalytics analytics;

	private AppServices() {
		analytics = FirebaseAnalytics.getInstance(RsSystem.geti().getContext());
	}

	public static AppServices getInstance() {
		if (instance == null) instance = new AppServices();
		return instance;
	}
}
