package yo.host.model.options;

/**
 * The licence. No store runs here, so the app is never bought: it stays the free version.
 */
public class LicenseOptions {
	private static boolean fullVersion = false;

	public static boolean isFullVersion() {
		return fullVersion;
	}
}
