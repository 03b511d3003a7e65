package rs.lib.util;

public class UriUtil {
	public static boolean isFileUri(String s) {
		return s != null && s.startsWith("file://");
	}
}
