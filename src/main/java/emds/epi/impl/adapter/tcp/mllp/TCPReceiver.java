package emds.epi.impl.adapter.tcp.mllp;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.landscape.entries.TCPData;
import emds.epi.impl.adapter.tcp.CommunicationLayer;
import emds.epi.impl.adapter.tcp.TCPWorker;
import emds.epi.impl.util.ResourceHelper;
import emds.util.EventHelper;
import emds.util.LogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connects out to the configured host and port as a client rather than listening, and reconnects
 * in a loop.
 */
public class TCPReceiver extends Thread implements TCPWorker {

	private static Logger logger = Logger.getLogger("emds.runtime.adapter.tcp.mllp");
	private static long DEFAULT_JOIN_TIME = 2000;
	/** Wait before the next try after a failed connect or an error in the run loop */
	private static long RETRY_WAIT_TIME = 200;

	private CommunicationLayer lowerLayerProtocoll;
	private ScenarioContext scenarioContext = null;
	private TCPData tcpData;
	/**
	 * Volatile because shutdown clears it from another thread while run loops on it.
	 */
	private volatile boolean running = false;

	private Socket mllpSocket;
	private Date lastTimestamp;
	private int errorCount;

	public TCPReceiver(CommunicationLayer lowerLayerProtocoll, ScenarioContext scenarioContext) {
		this.lowerLayerProtocoll = lowerLayerProtocoll;
		this.scenarioContext = scenarioContext;
	}

	public void init(TCPData tcpData) {
		this.tcpData = tcpData;
		setName("TCPReceiver," + this.tcpData.getPort());
		errorCount = 0;
	}

	/**
	 * Retries every 200 ms while running; an unknown host is rethrown at once to the run loop, which
	 * waits 200 ms before the next try, and an interrupt during the wait becomes a
	 * ConfigurationException.
	 */
	private void checkSocketOpen() throws EpiBaseException, IOException {
		if (mllpSocket != null && !mllpSocket.isClosed()) return;

		while (running && mllpSocket == null) {
			try {
				logger.fine("receiver: try connect to " + tcpData.getAddressInfo());
				mllpSocket = new Socket(tcpData.getHost(), tcpData.getPort());
				synchronized (this) {
					// shutdown may have run while this socket was connecting; then it is closed here
					if (!running) {
						ResourceHelper.close(mllpSocket);
					}
				}
				logger.fine("receiver: connected with " + tcpData.getAddressInfo() + "; local port = " + mllpSocket.getLocalPort());
			}
			catch (UnknownHostException e) {
				throw e;
			}
			catch (IOException e) {
				logger.fine("receiver: connect failed: " + e.getLocalizedMessage());

				try {
					Thread.sleep(RETRY_WAIT_TIME);
				}
				catch (InterruptedException e1) {
					throw new ConfigurationException("interrupted wait for socket");
				}
			}
		}
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	/**
	 * The interrupt breaks the connect wait and closing the socket unblocks a pending read, so the
	 * loop can see running is false.
	 */
	public void shutdown() {
		synchronized (this) {
			this.running = false;
			interrupt();
			ResourceHelper.close(mllpSocket);
		}
		try {
			// Waits at most 2000 ms for run to finish, then only logs.
			this.join(DEFAULT_JOIN_TIME);
			if (isAlive()) {
				LogHelper.logError("The TCP receiver didn't react to the stop request within " + DEFAULT_JOIN_TIME + " ms ");
			}
		}
		catch (InterruptedException e1) {
			logger.log(Level.SEVERE, "interrupted TCP receiver", e1);
		}
	}

	// continuously opens connections and performs the lower and higher layer communication
	@Override
	public void run() {

		EventService eventService = (EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
		EventClient eventClient = eventService.getEventClient();

		running = true;
		InputStream in;

		while (running) {
			try {
				checkSocketOpen();
				in = mllpSocket.getInputStream();
				this.lowerLayerProtocoll.handleInboundConnection(this, in, mllpSocket.getOutputStream());

				// The connection is kept only while more bytes are pending; otherwise it is closed
				// and the next loop reconnects.
				if (in.available() == 0) {
					ResourceHelper.close(mllpSocket);
					mllpSocket = null;
				}
			}
			catch (Exception e) {
				// Counted even while shutting down, but only logged and published while running.
				// Closing and nulling the socket forces a fresh connect on the next loop.
				errorCount++;
				if (running) {
					LogHelper.logError("Error " + errorCount + " in tcp worker thread: " + scenarioContext.getFullDescription(), e);
					// Error will generate system event
					SystemEvent tokenEvent = new SystemEvent(EventType.ERROR, EventSource.COMMUNICATION_ENGINE, EventAction.UNDEFINED, "TCP/IP-Inbound listener failed",
							scenarioContext, EventHelper.createFromThrowable("accept HL7 message", e));
					eventClient.publishEventEnforced(tokenEvent);
					ResourceHelper.close(mllpSocket);
					mllpSocket = null;
					// Waits as after a failed connect, so an error that recurs at once, such as a
					// host name that does not resolve, does not spin the loop.
					try {
						Thread.sleep(RETRY_WAIT_TIME);
					}
					catch (InterruptedException e1) {
						// shutdown interrupts the wait; the loop ends as running is false
					}
				}
			}
		}
	}

	@Override
	public String getClientInfo() {
		StringBuilder info = new StringBuilder();
		info.append(tcpData.getHost() + ":" + tcpData.getPort());
		if (mllpSocket != null) {
			try {
				// If the timeout cannot be read, the info holds only host and port.
				info.append(" - Socket Timeout (ms) : " + mllpSocket.getSoTimeout());
			}
			catch (SocketException e) {
				// Ignore
			}
		}

		return info.toString();
	}

	@Override
	public void setTimestamp() {
		lastTimestamp = new Date();
	}

	public int getConnectErrorCount() {
		return errorCount;
	}

	public void resetState() {
		errorCount = 0;
	}

	public Socket getClientSocket() {
		return this.mllpSocket;
	}
}
