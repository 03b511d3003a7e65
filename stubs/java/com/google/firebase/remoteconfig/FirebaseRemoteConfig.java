// Stand-in for Firebase Remote Config, which no registry here serves: the called members only. No
// config is fetched, so each value is the default that the app sets.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
	private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
	private final HashMap<String, Object> defaults = new HashMap<>();

	public static FirebaseRemoteConfig getInstance() {
		return instance;
	}

	public void setDefaults(Map<String, Object> values) {
		defaults.putAll(values);
	}

	public long getLong(String key) {
		Object value = defaults.get(key);
		return value == null ? 0 : Long.parseLong(value.toString());
	}
}
