// Stand-in for the host's event client: publishes system events, here to java.util.logging.
package emds.epi.decl.server.event;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Publishes system events to the log at the level of their type.
 */
public class EventClient {

	private static Logger logger = Logger.getLogger("emds.runtime.event");

	public void publishEventEnforced(SystemEvent event) {
		Level level = event.getType() == EventType.ERROR ? Level.SEVERE
				: event.getType() == EventType.WARNING ? Level.WARNING : Level.INFO;
		logger.log(level, event.toString());
	}
}
