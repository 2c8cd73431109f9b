package emds.epi.impl.adapter.tcp.mllp;

import static emds.epi.impl.adapter.tcp.mllp.MllpTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.server.landscape.entries.TCPData;
import emds.epi.decl.server.landscape.entries.TCPEndpointData;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class MLLPClientModeTest {

	private final TestProcess process = new TestProcess();
	private final ServerSocket peer;
	private MLLPListener listener;

	public MLLPClientModeTest() throws Exception {
		this.peer = new ServerSocket(0);
		this.peer.setSoTimeout(5000);
	}

	@After
	public void stop() throws Exception {
		this.listener.stop();
		this.peer.close();
	}

	private void startClient(String host) throws Exception {
		registerServices(new TCPData(host, this.peer.getLocalPort()));
		MLLPConfigInbound config = inboundConfig();
		config.setInitConnection(true);
		config.setNeedAcknowldegement(true);
		this.listener = start(config, this.process);
	}

	/** The peer's side of one connection: a message sent, its acknowledge read. */
	private static void exchange(ServerSocket server, String control) throws Exception {
		try (Socket socket = server.accept()) {
			socket.setSoTimeout(5000);
			socket.getOutputStream().write(frame(HL7.replace("CTRL42", control)));
			assertEquals("\u0006", readFrame(socket.getInputStream()));
		}
	}

	@Test
	public void clientModeConnectsOutReceivesAndStopsItsThread() throws Exception {
		startClient("localhost");
		exchange(this.peer, "C1");
		assertTrue(this.process.next().getText().contains("|C1|"));
		awaitState(this.listener, "MLLP-Successfull", 1);
		Map<String, Object> state = state(this.listener.getState());
		assertEquals("started", state.get("Mode"));
		assertEquals(1, state.get("Application-Successfull"));
		assertFalse(state.containsKey("Connect errors"));
		try (Socket reconnected = this.peer.accept()) {
			this.listener.stop();
		}
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			assertFalse(thread.getName().equals("TCPReceiver," + this.peer.getLocalPort()));
		}
	}

	@Test
	public void reconnectsAfterAFailedOrClosedConnection() throws Exception {
		startClient("localhost");
		try (Socket socket = this.peer.accept()) {
			socket.getOutputStream().write("junk".getBytes());
			assertEquals(-1, socket.getInputStream().read());
		}
		exchange(this.peer, "C2");
		exchange(this.peer, "C3");
		assertTrue(this.process.next().getText().contains("|C2|"));
		assertTrue(this.process.next().getText().contains("|C3|"));
		awaitState(this.listener, "Connect errors", 1);
		this.listener.resetAdapterState();
		assertFalse(state(this.listener.getState()).containsKey("Connect errors"));
	}

	@Test
	public void aHostNameThatDoesNotResolveIsTriedAgainAfterAPause() throws Exception {
		startClient("no such host");
		Thread.sleep(1000);
		int errors = (Integer) state(this.listener.getState()).get("Connect errors");
		assertTrue("connect errors within a second: " + errors, errors > 0 && errors <= 10);
	}

	@Test
	public void clientModeConnectsToTheMovedAddress() throws Exception {
		startClient("localhost");
		exchange(this.peer, "C4");
		try (ServerSocket moved = new ServerSocket(0)) {
			moved.setSoTimeout(5000);
			landscape.setEntry(ENTRY, new TCPData("localhost", moved.getLocalPort()));
			exchange(moved, "C5");
		}
		this.process.next();
		assertTrue(this.process.next().getText().contains("|C5|"));
	}

	@Test
	public void serverModeListensOnTheMovedPort() throws Exception {
		registerServices(new TCPEndpointData(0, 1, 0));
		this.listener = start(inboundConfig(), this.process);
		int oldPort = port(this.listener);
		int newPort = this.peer.getLocalPort();
		this.peer.close();
		landscape.setEntry(ENTRY, new TCPEndpointData(newPort, 1, 0));
		assertEquals(newPort, port(this.listener));
		try (Socket socket = new Socket("localhost", newPort)) {
			socket.getOutputStream().write(frame(HL7));
			assertEquals(HL7, this.process.next().getText());
		}
		try {
			new Socket("localhost", oldPort).close();
			assertTrue("old port still open", false);
		} catch (ConnectException expected) {
			// closed
		}
	}
}
