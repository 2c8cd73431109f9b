// Stand-in for the host's event sources.
package emds.epi.decl.server.event;

/**
 * Part of the server a system event comes from.
 */
public enum EventSource {
	COMMUNICATION_ENGINE, CHANNEL_INSTANCE
}
