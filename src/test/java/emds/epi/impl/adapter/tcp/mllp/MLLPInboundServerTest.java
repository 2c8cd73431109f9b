package emds.epi.impl.adapter.tcp.mllp;

import static emds.epi.impl.adapter.tcp.mllp.MllpTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.server.landscape.entries.TCPEndpointData;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MLLPInboundServerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final TestProcess process = new TestProcess();
	private MLLPListener listener;

	@Before
	public void services() {
		registerServices(new TCPEndpointData(0, 2, 0));
	}

	@After
	public void stop() throws Exception {
		if (this.listener != null) {
			this.listener.stop();
		}
	}

	private Socket connect(MLLPConfigInbound config) throws Exception {
		this.listener = start(config, this.process);
		Socket socket = new Socket("localhost", port(this.listener));
		socket.setSoTimeout(5000);
		return socket;
	}

	private MLLPConfigInbound v2() {
		MLLPConfigInbound config = inboundConfig();
		config.setNeedAcknowldegement(true);
		return config;
	}

	@Test
	public void v2MessageReachesProcessAndIsAcknowledged() throws Exception {
		try (Socket socket = connect(v2())) {
			socket.getOutputStream().write(frame(HL7));
			assertEquals("\u0006", readFrame(socket.getInputStream()));
			assertEquals(HL7, this.process.next().getText());
			socket.getOutputStream().write(frame(HL7.replace("CTRL42", "CTRL43")));
			assertEquals("\u0006", readFrame(socket.getInputStream()));
			assertTrue(this.process.next().getText().contains("CTRL43"));
		}
	}

	@Test
	public void v2AnswersNakForAMessageThatIsNotHl7() throws Exception {
		try (Socket socket = connect(v2())) {
			socket.getOutputStream().write(frame("HELLO"));
			assertEquals("\u0015", readFrame(socket.getInputStream()));
			assertEquals(0, this.process.received.size());
			Map<String, Object> state = state(this.listener.getState());
			assertEquals(1, state.get("Application-Errors"));
			assertTrue(((String) state.get("Application-Last Error")).startsWith("Not an HL7 message"));
		}
	}

	@Test
	public void v1WritesNothingBack() throws Exception {
		try (Socket socket = connect(inboundConfig())) {
			socket.getOutputStream().write(frame(HL7));
			assertEquals(HL7, this.process.next().getText());
			assertNothingWritten(socket);
		}
	}

	@Test
	public void junkWithinTheLimitIsAcceptedAndPastItEndsTheConnection() throws Exception {
		MLLPConfigInbound config = v2();
		config.setMaxNumberOfJunkBytes(2);
		try (Socket socket = connect(config)) {
			InputStream in = socket.getInputStream();
			socket.getOutputStream().write(("xy" + new String(frame(HL7), StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1));
			assertEquals("\u0006", readFrame(in));
			socket.getOutputStream().write(("xyz" + new String(frame(HL7), StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1));
			assertEquals(-1, in.read());
		}
		awaitState(this.listener, "MLLP-Errors", 1);
		Map<String, Object> state = state(this.listener.getState());
		assertEquals(1, state.get("MLLP-Requests"));
		assertEquals(1, state.get("MLLP-Successfull"));
		assertTrue(((String) state.get("MLLP-Last Error")).contains("No valid start byte received"));
		this.listener.resetAdapterState();
		state = state(this.listener.getState());
		assertEquals(0, state.get("MLLP-Requests"));
		assertEquals(0, state.get("Application-Requests"));
		assertEquals("", state.get("MLLP-Last Error"));
	}

	@Test
	public void stateShowsTheOpenConnectionsAndStopClosesThem() throws Exception {
		try (Socket socket = connect(v2())) {
			socket.getOutputStream().write(frame(HL7));
			readFrame(socket.getInputStream());
			Map<String, Object> state = state(this.listener.getState());
			assertEquals(1, state.get("Active connections"));
			assertEquals(1, state.get("Passive connections"));
			assertTrue(((String) state.get("Connected endpoints")).endsWith(":" + socket.getLocalPort()));
			int port = port(this.listener);
			this.listener.stop();
			this.listener = null;
			assertEquals(-1, socket.getInputStream().read());
			try {
				new Socket("localhost", port).close();
				assertTrue("port still open", false);
			} catch (ConnectException expected) {
				// listener closed
			}
		}
	}

	@Test
	public void reconfiguredChannelServesWithTheNewSettingsOnly() throws Exception {
		this.listener = start(inboundConfig(), this.process);
		this.listener.reConfigure(v2());
		this.listener.assignEventPublisher(this.process);
		try (Socket socket = new Socket("localhost", port(this.listener))) {
			socket.setSoTimeout(5000);
			socket.getOutputStream().write(frame(HL7));
			assertEquals("\u0006", readFrame(socket.getInputStream()));
			assertEquals(HL7, this.process.next().getText());
		}
	}

	@Test
	public void llpTestSenderSendsTenMessagesInOrder() throws Exception {
		File dir = this.folder.getRoot();
		for (int i = 1; i <= 10; i++) {
			Files.write(new File(dir, String.format("out%05d.hl7", i)).toPath(), HL7.replace("CTRL42", "C" + i).getBytes(StandardCharsets.ISO_8859_1));
		}
		this.listener = start(v2(), this.process);
		LLPTestSender.main(new String[] { String.valueOf(port(this.listener)), dir.getPath() });
		for (int i = 1; i <= 10; i++) {
			assertTrue(this.process.next().getText().contains("|C" + i + "|"));
		}
		assertNull(this.process.received.poll());
	}
}
