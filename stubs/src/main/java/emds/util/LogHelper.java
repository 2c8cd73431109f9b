// Stand-in for the host's log helper: writes error and warning lines to java.util.logging.
package emds.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs errors and warnings of the server.
 */
public class LogHelper {

	private static Logger logger = Logger.getLogger("emds.runtime");

	public static void logError(String text) {
		logger.severe(text);
	}

	public static void logError(String text, Throwable throwable) {
		logger.log(Level.SEVERE, text + ": " + throwable);
	}

	public static void logWarning(String text, Throwable throwable) {
		logger.log(Level.WARNING, text + ": " + throwable);
	}
}
