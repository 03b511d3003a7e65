/*
 * Lookups return null instead of throwing when a path step is missing or is not an object. The
 * create variants add an empty node or array where none is found. parse turns a JSONException into
 * null, and put turns it into an unchecked exception.
 */
package rs.lib.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.RsLog;

/**
 * Helpers for JSON trees. Paths are names joined by "/"; a null object reads as empty.
 */
public class JsonUtil {
	/**
	 * Walks one segment at a time: "a/b" on {"a":{"b":1}} yields 1, while "a/b/c" yields null
	 * because 1 is not an object.
	 */
	public static Object getValue(JSONObject o, String path) {
		Object value = o;
		for (String name : path.split("/")) {
			if (!(value instanceof JSONObject)) return null;
			value = ((JSONObject) value).opt(name);
		}
		return value;
	}

	public static JSONArray findArray(JSONObject o, String path) {
		Object value = getValue(o, path);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	public static JSONObject findNode(JSONObject o, String name) {
		Object value = getValue(o, name);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	/**
	 * With create true, a missing node is added under name as a single key; the name is not split
	 * into a path.
	 */
	public static JSONObject getNode(JSONObject o, String name, boolean create) {
		JSONObject node = findNode(o, name);
		if (node == null && create) {
			node = new JSONObject();
			putNode(o, name, node);
		}
		return node;
	}

	public static JSONObject ensureNode(JSONObject o, String name) {
		return getNode(o, name, true);
	}

	public static void putNode(JSONObject o, String name, JSONObject node) {
		put(o, name, node);
	}

	public static void putArray(JSONObject o, String name, JSONArray array) {
		put(o, name, array);
	}

	public static void removeNode(JSONObject o, String name) {
		o.remove(name);
	}

	public static JSONArray getArray(JSONObject o, String name, boolean create) {
		JSONArray array = findArray(o, name);
		if (array == null && create) {
			array = new JSONArray();
			putArray(o, name, array);
		}
		return array;
	}

	public static String getAttribute(JSONObject o, String name) {
		// isNull is true for both a missing key and JSON null, so both read as null; other values
		// come back as text, e.g. the number 5 as "5".
		if (o == null || o.isNull(name)) return null;
		return o.optString(name, null);
	}

	public static String getString(JSONObject o, String key) {
		return getAttribute(o, key);
	}

	/**
	 * A null value removes the key rather than storing JSON null.
	 */
	public static void setAttribute(JSONObject o, String name, String value) {
		if (value == null) {
			o.remove(name);
		} else {
			put(o, name, value);
		}
	}

	/**
	 * Null text and malformed text both give null, and a parse failure is logged.
	 */
	public static JSONObject parse(String text) {
		if (text == null) return null;
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			RsLog.logException(e);
			return null;
		}
	}

	/**
	 * Indents by two spaces, and falls back to the compact form if that fails.
	 */
	public static String formatJson(JSONObject o) {
		try {
			return o.toString(2);
		} catch (JSONException e) {
			return o.toString();
		}
	}

	/**
	 * A JSONException is rethrown unchecked, so callers need not handle it.
	 */
	private static void put(JSONObject o, String name, Object value) {
		try {
			o.put(name, value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
