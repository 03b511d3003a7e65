package yo.lib.stage.landscape.photo;

/**
 * Server landscape ids look like "http://landscape.example/l/<shortId>". The server asked for
 * their files is the system property "yo.landscape.server", by default that same address.
 */
public class PhotoLandscape {
	public static final String ID_PREFIX = "http://landscape.example/l/";

	private static String getServerUrl() {
		return System.getProperty("yo.landscape.server", "http://landscape.example");
	}

	public static String parseShortId(String id) {
		return id.substring(id.lastIndexOf('/') + 1);
	}

	public static String composeRemoteLandscapeId(String shortId) {
		return ID_PREFIX + shortId;
	}

	public static String composeThumbnailUrl(String shortId) {
		return getServerUrl() + "/l/" + shortId + "/thumbnail.png";
	}

	public static String composeManifestUrl(String shortId) {
		return getServerUrl() + "/l/" + shortId + "/manifest.json";
	}
}
