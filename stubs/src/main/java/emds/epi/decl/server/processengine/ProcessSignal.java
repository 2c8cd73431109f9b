// Stand-in for the host's process signals: how a process answered.
package emds.epi.decl.server.processengine;

/**
 * Outcome of a process call.
 */
public enum ProcessSignal {
	SUCCESS, FAILURE
}
