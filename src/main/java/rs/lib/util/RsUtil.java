/*
 * Null-safe equality, where two nulls are equal, and a throwable's full stack trace rendered as
 * text.
 */
package rs.lib.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RsUtil {
	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static String getStackTrace(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
