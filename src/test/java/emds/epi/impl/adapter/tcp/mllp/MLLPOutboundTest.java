package emds.epi.impl.adapter.tcp.mllp;

import static emds.epi.impl.adapter.tcp.mllp.MllpTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.entries.TCPData;
import emds.epi.decl.server.landscape.entries.TCPEndpointData;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ProcessSignal;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class MLLPOutboundTest {

	private final ServerSocket peer;
	private final MLLPConfigOutbound config = new MLLPConfigOutbound(SCENARIO, 2);
	private MLLPOutboundInstance channel;

	public MLLPOutboundTest() throws Exception {
		this.peer = new ServerSocket(0);
		this.peer.setSoTimeout(5000);
		registerServices(new TCPData("localhost", this.peer.getLocalPort()));
		this.config.setName("out");
		this.config.setTcpData(ENTRY);
		this.config.setSynchronous(false);
	}

	@After
	public void stop() throws Exception {
		this.channel.stop();
		this.peer.close();
	}

	private Map<String, Object> send(String text) throws Exception {
		if (this.channel == null) {
			this.channel = new MLLPOutboundInstance();
			this.channel.init(this.config);
			this.channel.setName(this.config.getQualifiedName());
			this.channel.start();
		}
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("MSG", new Message(text, null));
		return this.channel.serveMethod(props, false);
	}

	private volatile Throwable peerError;

	/** Runs the peer's side on a thread of its own; join rethrows its failure. */
	private Thread peer(final Call body) {
		Thread thread = new Thread(() -> {
			try {
				body.run();
			} catch (Throwable e) {
				this.peerError = e;
			}
		});
		thread.start();
		return thread;
	}

	private void join(Thread thread) throws Throwable {
		thread.join(5000);
		assertTrue("peer still running", !thread.isAlive());
		if (this.peerError != null) {
			throw this.peerError;
		}
	}

	/** The peer: accepts, reads the message, answers with the given frames until the channel closes. */
	private Thread answer(final String... frames) {
		return peer(() -> {
			try (Socket socket = this.peer.accept()) {
				InputStream in = socket.getInputStream();
				assertEquals(HL7, readFrame(in));
				for (String frame : frames) {
					socket.getOutputStream().write(frame(frame));
				}
				socket.setSoTimeout(5000);
				while (in.read() >= 0) {
					// until the channel closes the connection
				}
			}
		});
	}

	private void sendFails(String expected) throws Exception {
		try {
			send(HL7);
			fail();
		} catch (TechnicalException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}

	@Test
	public void v2SendsTheMessageReadsTheAckAndClosesTheConnection() throws Throwable {
		this.config.setNeedAcknowldegement(true);
		Thread peerSide = answer("\u0006");
		assertTrue(send(HL7).isEmpty());
		join(peerSide);
		assertEquals(1L, state(this.channel.getState()).get("Successfull"));
	}

	@Test
	public void endToEndWithTheInboundChannel() throws Exception {
		landscape.setEntry(ENTRY, new TCPEndpointData(0, 1, 0));
		TestProcess process = new TestProcess();
		process.answer = ProcessSignal.SUCCESS;
		MLLPConfigInbound inbound = inboundConfig();
		inbound.setNeedAcknowldegement(true);
		inbound.setSynchronous(true);
		MLLPListener listener = start(inbound, process);
		Reference<EnvironmentEntry> address = new Reference<EnvironmentEntry>(SCENARIO, "address");
		landscape.setEntry(address, new TCPData("localhost", port(listener)));
		this.config.setTcpData(address);
		this.config.setNeedAcknowldegement(true);
		this.config.setSynchronous(true);
		try {
			assertEquals(HL7, ((Message) send(HL7).get("MSG")).getText());
		} finally {
			listener.stop();
		}
		inbound.setSynchronous(false);
		inbound.setAppAcknowledge(true);
		listener = start(inbound, process);
		landscape.setEntry(address, new TCPData("localhost", port(listener)));
		try {
			assertTrue(((Message) send(HL7).get("MSG")).getText().endsWith("\rMSA|AA|CTRL42|Success "));
		} finally {
			listener.stop();
		}
	}

	@Test
	public void negativeAcknowledgeAndRefusedConnectionFailTheCall() throws Exception {
		this.config.setNeedAcknowldegement(true);
		answer("\u0015");
		sendFails("Received negative acknowledge from server");
		this.peer.close();
		sendFails("Channel reference : {test}out");
		sendFails("Failed to connect to localhost:" + this.peer.getLocalPort());
		Map<String, Object> state = state(this.channel.getState());
		assertEquals(3L, state.get("Requests"));
		assertEquals(3L, state.get("Errors"));
		assertTrue(this.channel.getState().getLastError().startsWith("Failed to send data over MLLP"));
		this.channel.resetAdapterState();
		assertEquals(0L, state(this.channel.getState()).get("Errors"));
	}

	@Test
	public void synchronousResponseIsReadAndAcknowledged() throws Throwable {
		this.config.setNeedAcknowldegement(true);
		this.config.setSynchronous(true);
		final String response = HL7.replace("ADT^A01", "ACK^A01");
		Thread peerSide = peer(() -> {
			try (Socket socket = this.peer.accept()) {
				InputStream in = socket.getInputStream();
				readFrame(in);
				socket.getOutputStream().write(frame("\u0006"));
				socket.getOutputStream().write(frame(response));
				assertEquals("\u0006", readFrame(in));
				readFrame(in);
				socket.getOutputStream().write(frame("\u0006"));
				socket.getOutputStream().write(frame("NOT HL7"));
				assertEquals("\u0015", readFrame(in));
			}
		});
		this.config.setKeepConnectionAlive(true);
		ServiceRegistry.registerService(MLLPConnectionCloseService.NAME, new ConnectionCloser());
		assertEquals(response, ((Message) send(HL7).get("MSG")).getText());
		try {
			send(HL7);
			fail();
		} catch (EpiBaseException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Not an HL7 message"));
		}
		join(peerSide);
	}

	@Test
	public void keepAliveConnectionIsClosedByTheCloserAfterItsIdleTime() throws Exception {
		ConnectionCloser closer = new ConnectionCloser();
		ConfigurationElement element = new ConfigurationElement();
		element.setAttribute("timeout", "300,MILLISECOND");
		closer.loadConfiguration(element);
		ServiceRegistry.registerService(MLLPConnectionCloseService.NAME, closer);
		this.config.setKeepConnectionAlive(true);
		try {
			Socket first = acceptAfter(() -> send(HL7));
			assertEquals(HL7, readFrame(first.getInputStream()));
			send(HL7);
			assertEquals(HL7, readFrame(first.getInputStream()));
			assertEquals(1, closer.getNumberOfUsedConnections());
			long sent = System.currentTimeMillis();
			assertEquals(-1, first.getInputStream().read());
			assertTrue(System.currentTimeMillis() - sent >= 250);
			assertEquals(1, closer.getNumberOfTimeOuts());
			Socket second = acceptAfter(() -> send(HL7));
			assertEquals(HL7, readFrame(second.getInputStream()));
		} finally {
			closer.releaseService();
		}
	}

	private interface Call {
		void run() throws Exception;
	}

	private Socket acceptAfter(Call call) throws Exception {
		call.run();
		Socket socket = this.peer.accept();
		socket.setSoTimeout(5000);
		return socket;
	}

	@Test
	public void serverModeSendsToTheConnectedPeerAndGivesUpAfterTheConnectionTimeout() throws Throwable {
		int port = this.peer.getLocalPort();
		this.peer.close();
		landscape.setEntry(ENTRY, new TCPEndpointData(port, 1, 1));
		this.config.setServer(true);
		Thread client = peer(() -> {
			try (Socket socket = connectWithRetry(port)) {
				assertEquals(HL7, readFrame(socket.getInputStream()));
			}
		});
		send(HL7);
		join(client);
		long start = System.currentTimeMillis();
		sendFails("Accept timed out");
		assertTrue(System.currentTimeMillis() - start < 4000);
	}

	private static Socket connectWithRetry(int port) throws Exception {
		for (int i = 0; i < 50; i++) {
			try {
				Socket socket = new Socket("localhost", port);
				socket.setSoTimeout(5000);
				return socket;
			} catch (ConnectException e) {
				Thread.sleep(100);
			}
		}
		throw new ConnectException("no listener on " + port);
	}
}
