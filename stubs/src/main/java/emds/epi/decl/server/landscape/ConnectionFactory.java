// Stand-in for the host's connection factory: gives access to one landscape entry.
package emds.epi.decl.server.landscape;

import emds.epi.decl.modell.EnvironmentEntry;

/**
 * Connection factory of a landscape entry.
 */
public class ConnectionFactory {

	private final EnvironmentEntry entry;

	public ConnectionFactory(EnvironmentEntry entry) {
		this.entry = entry;
	}

	public EnvironmentEntry getEntry() {
		return this.entry;
	}
}
