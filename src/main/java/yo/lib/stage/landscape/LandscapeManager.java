/*
 * Holds the favorite landscapes and the manifest loads in progress, keyed by landscape id; the
 * constructor sets the instance returned by geti().
 */
package yo.lib.stage.landscape;

import java.util.HashMap;

import yo.lib.model.landscape.FavoriteLandscapes;

public class LandscapeManager {
	private static LandscapeManager instance;

	private final FavoriteLandscapes favoriteLandscapes = new FavoriteLandscapes();
	/**
	 * LandscapeManifestLoadTask adds itself here on start and removes itself on finish.
	 */
	final HashMap<String, LandscapeManifestLoadTask> pendingManifestLoadTasks = new HashMap<>();

	public LandscapeManager() {
		instance = this;
	}

	public static LandscapeManager geti() {
		return instance;
	}

	public FavoriteLandscapes getFavoriteLandscapes() {
		return favoriteLandscapes;
	}

	public LandscapeManifestLoadTask findPendingManifestLoadTask(String landscapeId) {
		return pendingManifestLoadTasks.get(landscapeId);
	}
}
