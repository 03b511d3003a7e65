/*
 * Null-safe equality that delegates to RsUtil.equal.
 */
package rs.lib.util;

public class ObjectUtil {
	public static boolean equal(Object a, Object b) {
		return RsUtil.equal(a, b);
	}
}
