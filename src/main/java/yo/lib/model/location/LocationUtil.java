package yo.lib.model.location;

public class LocationUtil {
	/**
	 * Bare geonames numbers, as old files kept them, become "gn:" ids.
	 */
	public static String normalizeId(String id) {
		if (id != null && id.matches("\\d+")) return "gn:" + id;
		return id;
	}
}
