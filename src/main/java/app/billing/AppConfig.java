/*
 * Holds app-wide settings: the timestamp pattern used in log file names, the app version string
 * and a verbose-logging flag.
 */
package app.billing;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class AppConfig {
	/**
	 * Hyphens stand in for colons in the time part, so a result such as "2024-01-31 14-05-09" can
	 * be used in a file name.
	 */
	public static final DateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
	public static String version = "1.0.8";
	public static boolean verboseLogging = false;
}
