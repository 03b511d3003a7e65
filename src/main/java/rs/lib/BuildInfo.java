package rs.lib;

public class BuildInfo {
	/**
	 * Unlocks every landscape; an unlock switch, off in every build made here.
	 */
	public static final boolean unlockAll = false;
}
