// Stand-in for the host's event helper: builds event contexts and publishes formatted events.
package emds.util;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.event.SystemEvent;

/**
 * Helpers for system events.
 */
public class EventHelper {

	private static final EventClient CLIENT = new EventClient();

	public static ScenarioContext createScenarioContext(String name, String processScenarioID, String elementContext, String detail) {
		return new ScenarioContext(name, processScenarioID, elementContext);
	}

	public static String createElementContext(Reference<?> reference) {
		return "element " + reference;
	}

	public static String createFromThrowable(String action, Throwable throwable) {
		return action + ": " + throwable;
	}

	/**
	 * Formats the text with String.format and publishes it.
	 */
	public static void notifyEvent(EventType type, EventSource source, EventAction action, String format, ScenarioContext context,
			String detail, Object... args) {
		CLIENT.publishEventEnforced(new SystemEvent(type, source, action, String.format(format, args), context, detail));
	}
}
