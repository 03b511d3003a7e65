/*
 * Throws NullPointerException with the given message when the object is null.
 */
package rs.lib.util;

public class Check {
	public static void notNull(Object o, String message) {
		if (o == null) throw new NullPointerException(message);
	}
}
