// Stand-in for the host's event actions.
package emds.epi.decl.server.event;

/**
 * Action a system event asks for.
 */
public enum EventAction {
	UNDEFINED
}
