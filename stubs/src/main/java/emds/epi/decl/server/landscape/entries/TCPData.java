// Stand-in for the host's TCP address entry: a host and port to connect to.
package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.modell.EnvironmentEntry;

/**
 * An address to connect to.
 */
public class TCPData extends EnvironmentEntry {

	private final String host;
	private final int port;

	public TCPData(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return this.host;
	}

	public int getPort() {
		return this.port;
	}

	@Override
	public String getAddressInfo() {
		return this.host + ":" + this.port;
	}
}
