// Stand-in for the host's environment settings: turns duration settings such as "2,SECOND" into milliseconds.
package emds.epi.decl.server.baseservices;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Reads settings of the environment.
 */
public class EnvironmentSettingsService {

	private static Logger logger = Logger.getLogger("emds.runtime");

	/**
	 * Parses "N,UNIT" with UNIT one of MILLISECOND, SECOND, MINUTE, HOUR; the default value when
	 * the value does not parse.
	 */
	public int getMilliseconds(String key, String value, String defaultValue) {
		try {
			return parse(value);
		} catch (RuntimeException e) {
			logger.warning("Setting " + key + ": cannot read duration '" + value + "', using " + defaultValue);
			return parse(defaultValue);
		}
	}

	private static int parse(String value) {
		String[] parts = value.split(",");
		long amount = Long.parseLong(parts[0].trim());
		TimeUnit unit = TimeUnit.valueOf(parts[1].trim() + "S");
		return (int) unit.toMillis(amount);
	}
}
