// Stand-in for the host's system event: one event of the server's event log.
package emds.epi.decl.server.event;

/**
 * An event with its severity, source, text, context and detail.
 */
public class SystemEvent {

	private final EventType type;
	private final EventSource source;
	private final String text;
	private final ScenarioContext context;
	private final String detail;

	public SystemEvent(EventType type, EventSource source, EventAction action, String text, ScenarioContext context, String detail) {
		this.type = type;
		this.source = source;
		this.text = text;
		this.context = context;
		this.detail = detail;
	}

	public EventType getType() {
		return this.type;
	}

	@Override
	public String toString() {
		return this.source + ": " + this.text + (this.context == null ? "" : " - " + this.context.getFullDescription())
				+ (this.detail == null ? "" : " - " + this.detail);
	}
}
