// Stand-in for the host's TCP worker contract: the thread that serves one connection.
package emds.epi.impl.adapter.tcp;

/**
 * A worker that serves a connection.
 */
public interface TCPWorker {

	String getClientInfo();

	boolean isRunning();

	void setTimestamp();
}
