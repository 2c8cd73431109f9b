// Stand-in for the host's TCP server: listens on a port and serves each connection on a worker thread.
package emds.epi.impl.adapter.tcp;

import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.landscape.entries.TCPEndpointData;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LogHelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

/**
 * Listens on the endpoint's port and serves up to its number of connections at once, each on a
 * worker that calls the communication layer, then closes the socket. An idle connection times out
 * after the endpoint's connection timeout.
 */
public class TCPServerWorkerPool {

	private static Logger logger = Logger.getLogger("emds.runtime.adapter.tcp");

	private final CommunicationLayer layer;
	private final ScenarioContext scenarioContext;
	private final List<Worker> workers = new ArrayList<Worker>();
	private TCPEndpointData endpoint;
	private ServerSocket serverSocket;
	private Semaphore places;
	private Thread acceptThread;
	private volatile boolean running;

	private class Worker extends Thread implements TCPWorker {

		private final Socket socket;
		private volatile Date timestamp;

		Worker(Socket socket) {
			super("TCPWorker," + socket.getRemoteSocketAddress());
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				TCPServerWorkerPool.this.layer.handleInboundConnection(this, this.socket.getInputStream(), this.socket.getOutputStream());
			} catch (IOException e) {
				logger.fine("connection " + getClientInfo() + " ended: " + e.getMessage());
			} finally {
				ResourceHelper.close(this.socket);
				synchronized (TCPServerWorkerPool.this.workers) {
					TCPServerWorkerPool.this.workers.remove(this);
				}
				TCPServerWorkerPool.this.places.release();
			}
		}

		@Override
		public String getClientInfo() {
			return this.socket.getInetAddress().getHostAddress() + ":" + this.socket.getPort();
		}

		@Override
		public boolean isRunning() {
			return TCPServerWorkerPool.this.running;
		}

		@Override
		public void setTimestamp() {
			this.timestamp = new Date();
		}
	}

	public TCPServerWorkerPool(CommunicationLayer layer, ScenarioContext scenarioContext) {
		this.layer = layer;
		this.scenarioContext = scenarioContext;
	}

	public void init(TCPEndpointData endpointData) {
		this.endpoint = endpointData;
	}

	/**
	 * Binds the port and starts accepting; a port that cannot be bound throws UncheckedIOException.
	 */
	public void startup() {
		try {
			this.serverSocket = new ServerSocket(this.endpoint.getPort());
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot listen on " + this.endpoint.getAddressInfo() + ": " + e.getMessage(), e);
		}
		this.places = new Semaphore(Math.max(1, this.endpoint.getConnection()));
		this.running = true;
		this.acceptThread = new Thread(this::accept, "TCPServer," + getPort());
		this.acceptThread.start();
		logger.info("listening on port " + getPort() + " for " + this.scenarioContext.getFullDescription());
	}

	private void accept() {
		while (this.running) {
			try {
				this.places.acquire();
			} catch (InterruptedException e) {
				return;
			}
			try {
				Socket socket = this.serverSocket.accept();
				socket.setSoTimeout(this.endpoint.getConnectionTimeout() * 1000);
				Worker worker = new Worker(socket);
				synchronized (this.workers) {
					this.workers.add(worker);
				}
				worker.start();
			} catch (IOException e) {
				this.places.release();
				if (this.running) {
					LogHelper.logError("accept failed on port " + getPort(), e);
				}
			}
		}
	}

	/**
	 * Closes the listener and every open connection.
	 */
	public void shutdown() {
		this.running = false;
		ResourceHelper.close(this.serverSocket);
		if (this.acceptThread != null) {
			this.acceptThread.interrupt();
		}
		List<Worker> open;
		synchronized (this.workers) {
			open = new ArrayList<Worker>(this.workers);
		}
		for (Worker worker : open) {
			ResourceHelper.close(worker.socket);
		}
		try {
			if (this.acceptThread != null) {
				this.acceptThread.join(2000);
			}
			for (Worker worker : open) {
				worker.join(2000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * @return the bound port
	 */
	public int getPort() {
		return this.serverSocket == null ? this.endpoint.getPort() : this.serverSocket.getLocalPort();
	}

	public int getActiveSessions() {
		synchronized (this.workers) {
			return this.workers.size();
		}
	}

	public int getPassiveSessions() {
		return Math.max(0, this.endpoint.getConnection() - getActiveSessions());
	}

	/**
	 * @return the peers' addresses of the open connections
	 */
	public String getConnectedEndpoints() {
		List<String> peers = new ArrayList<String>();
		synchronized (this.workers) {
			for (Worker worker : this.workers) {
				peers.add(worker.getClientInfo());
			}
		}
		return String.join(", ", peers);
	}
}
