/*
 * Writes to Android's log at info, error and wtf levels, and writes exception stack traces as
 * text. Every method uses the fixed "RsLog" tag except logFormatted, which takes the caller's tag.
 */
package rs.lib;

import android.util.Log;

import rs.lib.util.RsUtil;

/**
 * The app's logger; DebugLog and Debug write through it.
 */
public class RsLog {
	public static final String TAG = "RsLog";
	public static boolean isDebug = false;
	public static boolean isTesting = false;

	public static void log(String message) {
		Log.i(TAG, message);
	}

	/**
	 * The format and arguments must match: String.format throws when they don't, e.g. "%d" with a
	 * String argument.
	 */
	public static void logFormatted(String tag, String format, Object... args) {
		Log.i(tag, String.format(format, args));
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}

	public static void severe(String message) {
		Log.wtf(TAG, message);
	}

	public static void severeWithText(String message, String text) {
		Log.wtf(TAG, message + "\n" + text);
	}

	public static void logException(Throwable e) {
		Log.e(TAG, RsUtil.getStackTrace(e));
	}
}
