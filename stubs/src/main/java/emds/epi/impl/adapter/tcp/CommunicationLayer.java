// Stand-in for the host's communication layer contract: serves one accepted TCP connection.
package emds.epi.impl.adapter.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handles the data of one connection until it ends.
 */
public interface CommunicationLayer {

	void handleInboundConnection(TCPWorker worker, InputStream in, OutputStream out) throws IOException;
}
