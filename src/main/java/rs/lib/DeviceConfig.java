/*
 * Two static switches, for portrait-only orientation and for hiding the options menu.
 */
package rs.lib;

public class DeviceConfig {
	public static boolean portraitOnly = true;
	public static boolean noOptionsMenu = false;
}
