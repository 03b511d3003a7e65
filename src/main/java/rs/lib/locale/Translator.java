package rs.lib.locale;

/**
 * English only: a key is its own text. "{0}", "{1}"... in it are replaced by the arguments.
 */
public class Translator {
	public static String translate(String key) {
		return get(key);
	}

	public static String get(String key) {
		return key;
	}

	public static String get(String key, String[] args) {
		String text = get(key);
		for (int i = 0; i < args.length; i++) {
			text = text.replace("{" + i + "}", args[i]);
		}
		return text;
	}
}
