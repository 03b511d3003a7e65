package rs.lib;

public class RsConfig {
	/**
	 * Whether an old options file, with favorite locations and no recent ones, has its favorites
	 * taken as the recent locations.
	 */
	public static boolean favoritesMigration = true;
}
