// Stand-in for the host's TCP endpoint entry: a port to listen on, with its connection limits.
package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.modell.EnvironmentEntry;

/**
 * A port to listen on (0 binds a free port), the number of connections served at once and the
 * idle timeout of a connection in seconds (0 = never).
 */
public class TCPEndpointData extends EnvironmentEntry {

	private final int port;
	private final int connection;
	private final int connectionTimeout;

	public TCPEndpointData(int port, int connection, int connectionTimeout) {
		this.port = port;
		this.connection = connection;
		this.connectionTimeout = connectionTimeout;
	}

	public int getPort() {
		return this.port;
	}

	public int getConnection() {
		return this.connection;
	}

	public int getConnectionTimeout() {
		return this.connectionTimeout;
	}

	@Override
	public String getAddressInfo() {
		return "port " + this.port;
	}
}
