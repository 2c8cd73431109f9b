// Stand-in for the host's socket helper: describes a socket's addresses for error texts.
package emds.util.communication;

import java.net.Socket;
import java.net.SocketException;

/**
 * Socket descriptions.
 */
public class SocketUtil {

	/**
	 * @return local and remote address
	 */
	public static String getSocketInfoShort(Socket socket) {
		return "local " + socket.getLocalSocketAddress() + ", remote " + socket.getRemoteSocketAddress();
	}

	/**
	 * @return local and remote address, read timeout and state
	 */
	public static String getSocketInfo(Socket socket) {
		String timeout;
		try {
			timeout = String.valueOf(socket.getSoTimeout());
		} catch (SocketException e) {
			timeout = "unknown";
		}
		return getSocketInfoShort(socket) + ", timeout (ms) " + timeout + ", " + (socket.isClosed() ? "closed"
				: socket.isConnected() ? "connected" : "not connected");
	}
}
