/*
 * Keeps every known location in a map keyed by its normalized id and owns the onChange signal that
 * LocationInfo setters dispatch on. Each constructor call makes the new object the one geti()
 * returns.
 */
package yo.lib.model.location;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import rs.lib.event.Signal;

/**
 * Every known location by its normalized id.
 */
public class LocationInfoCollection {
	private static LocationInfoCollection instance;

	public final Signal onChange = new Signal();
	private final HashMap<String, LocationInfo> map = new HashMap<>();

	public LocationInfoCollection() {
		instance = this;
	}

	public static LocationInfoCollection geti() {
		return instance;
	}

	/**
	 * Normalizing here lets callers pass a bare number: "123" looks up "gn:123".
	 */
	public LocationInfo get(String id) {
		return map.get(LocationUtil.normalizeId(id));
	}

	public void put(LocationInfo info) {
		// A second info with the same id replaces the first.
		map.put(info.getId(), info);
	}

	public Map<String, LocationInfo> getMap() {
		return map;
	}

	/**
	 * A copy, so callers can change the map while walking these ids.
	 */
	public Set<String> cloneCollectedIds() {
		return new HashSet<>(map.keySet());
	}
}
