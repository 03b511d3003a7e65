/*
 * Logging helpers that forward to RsLog; the one-message log passes its text through "%s", so
 * percent signs in it print literally.
 */
package rs.lib;

public class DebugLog {
	public static boolean debug = false;

	public static void log(String tag, String message) {
		RsLog.logFormatted(tag, "%s", message);
	}

	public static void log(String tag, String format, Object... args) {
		RsLog.logFormatted(tag, format, args);
	}

	public static void error(String message, String detail) {
		RsLog.error(message + ": " + detail);
	}
}
