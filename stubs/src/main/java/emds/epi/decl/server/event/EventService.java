// Stand-in for the host's event engine service, registered as "EventEngine".
package emds.epi.decl.server.event;

/**
 * The event engine; hands out its client.
 */
public class EventService {

	private final EventClient eventClient = new EventClient();

	public EventClient getEventClient() {
		return this.eventClient;
	}
}
