/*
 * A debug flag and a formatted log call that forwards to RsLog.
 */
package rs.lib;

public class Debug {
	public static boolean enabled = false;

	public static void log(String tag, String format, Object... args) {
		RsLog.logFormatted(tag, format, args);
	}
}
