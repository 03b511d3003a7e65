/*
 * Forwards a key and its arguments to Translator.get for substitution.
 */
package rs.lib.locale;

public class Translation {
	public static String translate(String key, String... args) {
		return Translator.get(key, args);
	}
}
