// Stand-in for the host's event severities.
package emds.epi.decl.server.event;

/**
 * Severity of a system event.
 */
public enum EventType {
	INFO, WARNING, ERROR
}
