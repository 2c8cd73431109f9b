/*
 * Sends one message per serveMethod call over an MLLP-framed TCP connection, either by dialing out
 * or by accepting one inbound connection on a listen socket. init builds the outbound serializer
 * chain and, for synchronous channels, the inbound one used to read the reply. start registers for
 * landscape changes and, with keep-alive, obtains the connection-close service; stop reverses
 * both. serveMethod opens the socket lazily, frames and writes the message, optionally checks the
 * acknowledgement and reads the response, and then closes the connection unless keep-alive is set.
 * Counters and the last error feed getState.
 */
package emds.epi.impl.adapter.tcp.mllp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializerFactory;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeChangeListener;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.TCPIPConnectionFactory;
import emds.epi.decl.server.landscape.entries.TCPEndpointData;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.comon.InboundStreamChain;
import emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl;
import emds.epi.impl.adapter.comon.OutboundStreamChain;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;
import emds.util.Duration;
import emds.util.LocalizedStringRepository;
import emds.util.communication.SocketUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * This class implements the MLLP specification.
 * 
 * This Outbound instance is capable to start a connection or to listen for
 * connections.
 *
 */
public class MLLPOutboundInstance implements OutboundChannel, LandscapeChangeListener {

	private static Logger logger = Logger.getLogger("emds.runtime.adapter.tcp.mllp");

	/**
	 * Built only for synchronous channels; readResponse uses it to turn each reply packet into a
	 * Message.
	 */
	private InboundStreamChain inboundStreamHandler;

	private OutboundStreamChain outboundStreamHandler;

	private boolean optimizeForMassdata;

	/** The assigned channel name */
	private QName name;

	/** The configuration */
	private MLLPConfigOutbound mllpConfig;

	/** Synchronous timeout for receiving of response data */
	private int synchronousTimeout;

	/** Mailbox consumer (optional) */
	private String wantFifo;

	// state information
	private boolean isRunning;
	private String lastError;
	private Date startTime;

	/**
	 * The request, successfull and error counters are only cleared by resetAdapterState; start
	 * does not reset them.
	 */
	private long request;
	private long successfull;
	private long error;

	/**
	 * Non-null while a connection is open; serveMethod tests it to decide whether to open a
	 * socket, and closeConnection sets it back to null.
	 */
	private Socket mllpSocket;
	private MLLPWriter writer;
	private MLLPReader reader;
	/**
	 * Set to null at the start of each openSocket and filled once the connection is ready, so
	 * after a failed open it holds nothing.
	 */
	private SocketAddress lastRemoteAddress;

	@SuppressWarnings("resource")
	private ServerSocket listenSocket;

	/**
	 * Set only when keep-alive is configured; it is told when the connection is used and before it
	 * is closed.
	 */
	private MLLPConnectionCloseService connectionCloser;

	public MLLPOutboundInstance() {
	}

	public InboundStreamChain createInboundStreamChain() throws EpiBaseException {
		// Uses the INGOING serialization settings and stream steps of the channel's process
		// scenario.
		MessageSerializationConfig serConfig = mllpConfig.getSerializationConfig(SerializerMode.INGOING);
		List<StreamStepConfig> steps = mllpConfig.getStreamSteps(SerializerMode.INGOING);
		MessageSerializerFactory serFactory = MessageSerializerFactoryImpl.getInstance();
		MessageDeSerializer messageDeSerializer = serFactory
				.createMessageDeSerializer(mllpConfig.getProcessScenarioID(), serConfig);
		return new InboundStreamChain(messageDeSerializer, steps, mllpConfig);
	}

	public OutboundStreamChain createOutboundStreamChain() throws EpiBaseException {
		MessageSerializationConfig serConfig = mllpConfig.getSerializationConfig(SerializerMode.OUTGOING);
		List<StreamStepConfig> steps = mllpConfig.getStreamSteps(SerializerMode.OUTGOING);
		MessageSerializerFactory serFactory = MessageSerializerFactoryImpl.getInstance();
		MessageSerializer messageSerializer = serFactory
				.createMessageSerializer(mllpConfig.getProcessScenarioID(), serConfig);
		return new OutboundStreamChain(messageSerializer, steps, mllpConfig);
	}

	@Override
	public void setName(QName channelName) {
		this.name = channelName;
	}

	@Override
	public QName getName() {
		return name;
	}

	@Override
	public AdapterState getState() {
		AdapterState adapterState = new AdapterState();
		AdapterDetailList details = new AdapterDetailList();
		// State 1 means started, 0 means stopped; the detail list stays empty while stopped.
		adapterState.setAdapterState(isRunning ? 1 : 0);
		adapterState.setLastError(lastError);
		if (isRunning) {
			details.addAdapterDetail("Info", "Mode", "started");
			details.addAdapterDetail("Info", "Starttime", startTime);
			details.addAdapterDetail("Info", "Requests", request);
			details.addAdapterDetail("Info", "Successfull", successfull);
			details.addAdapterDetail("Info", "Errors", error);
		}
		adapterState.setDetailInfo(details.getData());
		return adapterState;
	}

	@Override
	public void init(Channel config) throws EpiBaseException {
		this.mllpConfig = (MLLPConfigOutbound) config;

		Duration timeout = mllpConfig.getTimeout();
		// With no timeout configured the read timeout is 250000 ms.
		synchronousTimeout = (timeout == null ? 250000 : timeout.getMillisInt());

		if (mllpConfig.isSynchronous()) {
			this.inboundStreamHandler = createInboundStreamChain();
		}

		// The outbound chain is rebuilt on every init, so reConfigure replaces both chains but
		// leaves any open socket in place.
		this.outboundStreamHandler = createOutboundStreamChain();
	}

	@Override
	public boolean isInteresting(Reference<EnvironmentEntry> entry) {
		// Only the TCP entry referenced by this channel's config causes a change notification.
		return entry.equals(mllpConfig.getTcpData());
	}

	@Override
	public void onEnvironmentEntryChanged(EnvironmentEntry environmentEntry) {
		// Forcing the close means the next serveMethod call reconnects using the changed landscape
		// entry.
		freeResources(true);
	}

	@Override
	public void reConfigure(Channel config) throws EpiBaseException {
		init(config);
	}

	@Override
	public void resetAdapterState() {
		request = 0;
		error = 0;
		successfull = 0;
		lastError = null;
	}

	@Override
	public void start() throws EpiBaseException {

		startTime = new Date();
		isRunning = true;

		LandscapeDirectory landscapeDirectory = (LandscapeDirectory) ServiceRegistry.getServiceInstance("LandscapeDirectory",
				LandscapeDirectory.class);
		landscapeDirectory.registerChangeListener(mllpConfig.getProcessScenarioID(), this);

		// notify connection listener that it manages this connection (if
		// connection should be kept alive)
		if (mllpConfig.isKeepConnectionAlive()) {
			// Without keep-alive this field stays as it was, so freeResources only notifies a
			// closer that was obtained here.
			connectionCloser = (MLLPConnectionCloseService) ServiceRegistry.getServiceInstance("MLLPConnectionCloseService",
					MLLPConnectionCloseService.class);
		}
	}

	@Override
	public void stop() throws EpiBaseException {
		isRunning = false;
		// Forced, so even a kept-alive connection and the listen socket are closed.
		freeResources(true);
		connectionCloser = null;

		LandscapeDirectory landscapeDirectory = (LandscapeDirectory) ServiceRegistry.getServiceInstance("LandscapeDirectory",
				LandscapeDirectory.class);
		landscapeDirectory.removeChangeListener(mllpConfig.getProcessScenarioID(), this);
	}

	private void openSocket() throws Exception {
		try {
			LandscapeDirectory landscapeDirectory = (LandscapeDirectory) ServiceRegistry.getServiceInstance("LandscapeDirectory",
					LandscapeDirectory.class);
			lastRemoteAddress = null;
			if (mllpConfig.isServer()) {
				// Create a listen socket for connections from the client.
				ConnectionFactory connectionFactory = landscapeDirectory.getConnectionFactory(mllpConfig.getTcpData(),
						ConnectionFactory.class);
				TCPEndpointData endPoint = (TCPEndpointData) connectionFactory.getEntry();

				// accept waits at most 5 seconds per attempt, or less when the endpoint's
				// connection timeout is between 1 and 5.
				int soTimeoutSeconds = 5;
				int connectionTimeoutSeconds = endPoint.getConnectionTimeout();
				if (listenSocket == null) {
					listenSocket = new ServerSocket(endPoint.getPort());
					// Example: a connection timeout of 3 gives a 3 second accept timeout, while 12
					// keeps 5 seconds.
					if ((connectionTimeoutSeconds > 0) && (connectionTimeoutSeconds <= soTimeoutSeconds)) {
						soTimeoutSeconds = connectionTimeoutSeconds;
					}
					listenSocket.setSoTimeout(soTimeoutSeconds * 1000);
				}

				// and now wait for connection
				logger.fine("sender: accept connection at " + listenSocket.getLocalPort());
				// Counts only accept timeouts, not the 1 second pauses between attempts; with a 12
				// second connection timeout the loop gives up after the third timeout, at 15.
				int waitSeconds = 0;
				while (mllpSocket == null) {
					try {
						mllpSocket = listenSocket.accept();
					} catch (SocketTimeoutException e) {
						waitSeconds += soTimeoutSeconds;
						logger.fine("sender: accept timed out");
						// A connection timeout of 0 or less never ends the loop by timing out;
						// only an accepted connection or an interrupt does.
						if ((connectionTimeoutSeconds > 0) && (waitSeconds >= connectionTimeoutSeconds)) {
							throw e;
						}
						try {
							// The pause between accept attempts is 1 second.
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							String errorText = makeExceptionText(
									LocalizedStringRepository.get("exception.failed_to_send_data_over_mllp")
											+ ": accept interrupted.");
							throw new TechnicalException(errorText, false);
						}
					}
				}
				logger.fine("sender: accepted connection at " + endPoint.getAddressInfo() + "; remote address = "
						+ mllpSocket.getRemoteSocketAddress());
			} else {
				TCPIPConnectionFactory connectionFactory = (TCPIPConnectionFactory) landscapeDirectory.getConnectionFactory(
						mllpConfig.getTcpData(), TCPIPConnectionFactory.class);
				// In client mode the landscape's TCP/IP connection factory supplies an already
				// connected socket.
				mllpSocket = connectionFactory.getConnection();
			}

			mllpSocket.setSoTimeout(synchronousTimeout);
			// The detailed connection text is built here, after the socket exists, and handed to
			// the reader for its own error messages.
			String connectionInfo = makeExceptionText("", false);
			this.writer = new MLLPWriter(
					mllpConfig.getOutboundFrameChars(), mllpSocket.getOutputStream());
			reader = new MLLPReader(mllpConfig.getInboundFrameChars(), mllpSocket.getInputStream(),
					mllpConfig.getMaxNumberOfJunkBytes(), connectionInfo);
			lastRemoteAddress = mllpSocket.getRemoteSocketAddress();
		} catch (Exception e) {
			// On any failure the partly opened socket and the listen socket are released before
			// the exception is passed on.
			freeResources(true);
			throw e;
		}
	}

	private void freeResources(boolean force) {
		// Without keep-alive the connection is closed after every call; with keep-alive only a
		// forced call closes it. The listen socket is closed in both cases.
		if (!mllpConfig.isKeepConnectionAlive() || force) {
			// notify connection closer before closing the connection
			if (connectionCloser != null) {
				connectionCloser.connectionOutOfUse(this);
			}
			closeConnection();
		}
		ResourceHelper.close(listenSocket);
		listenSocket = null;
	}

	synchronized void closeConnection() {
		if (this.writer != null) {
			writer.freeResource();
		}
		if (reader != null) {
			reader.freeResource();
		}
		// Clearing socket, writer and reader together means the next serveMethod call opens a new
		// connection through openSocket.
		ResourceHelper.close(mllpSocket);
		mllpSocket = null;
		this.writer = null;
		reader = null;
	}

	/**
	 * Makes an error message appending information about the shared connection
	 * (if available).
	 * 
	 * @param text Error text
	 * @return Error text with TCP connection information
	 */
	private String makeExceptionText(String text) {
		return makeExceptionText(text, true);
	}

	/**
	 * Example: text "X" gives "X", a newline, then "Channel reference : " and the channel name. An
	 * empty text adds no newline. Socket details are added only while a socket is open, and the
	 * long form also adds the last remote address.
	 */
	private String makeExceptionText(String text, boolean shortVersion) {
		StringBuilder builder = new StringBuilder();
		builder.append(text);
		if ((text != null) && (text.length() > 0)) {
			builder.append("\n");
		}
		builder.append("Channel reference : " + this.name.toString());
		if (mllpSocket != null) {
			if (shortVersion) {
				builder.append("\t " + SocketUtil.getSocketInfoShort(mllpSocket));
			} else {
				builder.append("\n " + SocketUtil.getSocketInfo(mllpSocket));
				if (lastRemoteAddress != null) {
					builder.append("\nLast remote address: ");
					builder.append(lastRemoteAddress);
				}
			}
		}
		return builder.toString();
	}

	@Override
	public Map<String, Object> serveMethod(Map<String, Object> props, boolean optimizeForMassData)
			throws EpiBaseException {

		// The message to send is taken from the "MSG" entry; for synchronous channels the response
		// is returned under the same key.
		Message message = (Message) props.get("MSG");
		Map<String, Object> result = new HashMap<String, Object>();

		// control information
		Map<String, Object> controlProps = new HashMap<String, Object>();
		try {
			// Counted before the socket is opened, so a failed connect counts as both a request
			// and an error.
			request++;
			if (mllpSocket == null) {
				openSocket();
			}
			if (mllpConfig.isSynchronous()) {
				// Leftover bytes are drained before writing so that stale data is not read as the
				// reply to this message.
				reader.readRemainingData();
			}
			writer.writeStart();
			outboundStreamHandler.writeMessageToStream(writer, message, props, controlProps);
			writer.writeEnd();
			// The runtime context is committed once the message is fully written, before any
			// acknowledgement or response arrives.
			RuntimeContext.obtainContext().freeRessourcesAndCommit();
			if (mllpConfig.isNeedAcknowldegement()) {
				int ack = reader.readAknowledge();
				// Only the configured negative-acknowledge character fails the call; any other
				// value read is accepted.
				if (ack == mllpConfig.getInboundFrameChars().getNegAcknowledge()) {
					throw new TechnicalException(LocalizedStringRepository.get("exception.received_negative_acknowledge_from_server"),
							true);
				}
			}
			if (mllpConfig.isSynchronous()) {
				Message response = readResponse(optimizeForMassData);

				// read all remaining
				while (reader.hasNext()) {
					logger.warning(makeExceptionText("MLLP Receiver sends additional response data."));
					response = readResponse(optimizeForMassData);
				}
				result.put("MSG", response);
			}
			successfull++;

			// notify connection listener that connection is still used
			if (connectionCloser != null) {
				connectionCloser.connectionUsed(this);
			}

			// Not forced, so a kept-alive connection stays open for the next call.
			freeResources(false);
			return result;

		} catch (Exception e) {
			error++;
			freeResources(true);
			// Errors already of the channel's own exception type are rethrown unchanged with their
			// message as lastError; any other exception is wrapped with the channel and socket
			// details.
			if (e instanceof EpiBaseException) {
				lastError = e.getMessage();
				throw (EpiBaseException) e;
			}
			String errorText = makeExceptionText(
					LocalizedStringRepository.get("exception.failed_to_send_data_over_mllp"));
			this.lastError = errorText;
			throw new TechnicalException(errorText, e, true);
		}
	}

	private Message readResponse(boolean optimizeForMassData) throws IOException, EpiBaseException {
		Message response = null;
		// A null packet means the stream ended before a reply came.
		InputStream in = reader.readNextPaket();
		if (in == null) {
			String msg = makeExceptionText(LocalizedStringRepository
					.get("exception.input_stream_signaled_eof._excpected_a_result_message."));
			throw new TechnicalException(msg, true);
		}
		try {
			// control information
			Map<String, String> messageProps = new HashMap<String, String>();
			messageProps.put("ORIGINATOR", mllpConfig.getQualifiedName().toString());
			Map<String, Object> controlProps = new HashMap<String, Object>();
			response = inboundStreamHandler.readMessageFromStream(in, messageProps, optimizeForMassData,
					controlProps);
		} catch (EpiBaseException e) {
			// When acknowledgements are used, a reply that cannot be read gets a NAK before the
			// error is passed on, and a readable reply gets an ACK.
			if (mllpConfig.isNeedAcknowldegement()) {
				writer.writeNAK();
			}
			throw e;
		}
		if (mllpConfig.isNeedAcknowldegement()) {
			writer.writeACK();
		}
		return response;
	}

	@Override
	public boolean supportsGlobalTransaction() {
		return false;
	}

}
