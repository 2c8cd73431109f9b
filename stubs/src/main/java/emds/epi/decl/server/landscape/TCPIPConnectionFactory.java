// Stand-in for the host's TCP/IP connection factory: opens a socket to its TCP address entry.
package emds.epi.decl.server.landscape;

import emds.epi.decl.server.landscape.entries.TCPData;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Makes connections to the address of a TCPData entry.
 */
public class TCPIPConnectionFactory extends ConnectionFactory {

	private static final int CONNECT_TIMEOUT_MILLIS = 10000;

	public TCPIPConnectionFactory(TCPData entry) {
		super(entry);
	}

	/**
	 * @return a socket connected to the entry's host and port
	 */
	public Socket getConnection() throws IOException {
		TCPData data = (TCPData) getEntry();
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(data.getHost(), data.getPort()), CONNECT_TIMEOUT_MILLIS);
		} catch (IOException e) {
			socket.close();
			throw new IOException("Failed to connect to " + data.getAddressInfo() + ": " + e.getMessage(), e);
		}
		return socket;
	}
}
