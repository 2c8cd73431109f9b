package emds.epi.impl.adapter.tcp.mllp;

import static emds.epi.impl.adapter.tcp.mllp.MllpTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.landscape.entries.TCPEndpointData;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.util.Duration;

import java.io.InputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MLLPSynchronousAckTest {

	private static final String DEFAULT_PATTERN = inboundConfig().getSuccessAckPattern();

	private TestProcess process = new TestProcess();
	private MLLPListener listener;

	@Before
	public void services() {
		registerServices(new TCPEndpointData(0, 1, 0));
	}

	@After
	public void stop() throws Exception {
		this.listener.stop();
	}

	/** Sends the text in a frame and gives the socket for the answer. */
	private Socket send(MLLPConfigInbound config, String text) throws Exception {
		this.listener = start(config, this.process);
		Socket socket = new Socket("localhost", port(this.listener));
		socket.setSoTimeout(5000);
		socket.getOutputStream().write(frame(text));
		return socket;
	}

	private String ack(MLLPConfigInbound config, String text) throws Exception {
		config.setAppAcknowledge(true);
		try (Socket socket = send(config, text)) {
			return readFrame(socket.getInputStream());
		}
	}

	private static MLLPConfigInbound synchronous() {
		MLLPConfigInbound config = inboundConfig();
		config.setSynchronous(true);
		config.setTimeout(new Duration(1000));
		return config;
	}

	@Test
	public void synchronousV2SendsAckThenTheProcessAnswerAndReadsThePeerAck() throws Exception {
		this.process.answer = ProcessSignal.SUCCESS;
		MLLPConfigInbound config = synchronous();
		config.setNeedAcknowldegement(true);
		try (Socket socket = send(config, HL7)) {
			InputStream in = socket.getInputStream();
			assertEquals("\u0006", readFrame(in));
			assertEquals(HL7, readFrame(in));
			socket.getOutputStream().write(frame("\u0006"));
			awaitState(this.listener, "MLLP-Successfull", 1);
		}
	}

	@Test
	public void applicationAckIsBuiltFromTheRequestHeader() throws Exception {
		String ack = ack(inboundConfig(), HL7);
		String[] segments = ack.split("\r");
		String[] msh = segments[0].split("\\|", -1);
		assertEquals("MSH|^~\\&|RCV||SND|", segments[0].substring(0, 18));
		assertTrue(msh[6].matches("\\d{14}"));
		assertEquals("ACK^A01", msh[8]);
		assertTrue(msh[9].matches("\\d+"));
		assertEquals("2.5", msh[11]);
		assertEquals("MSA|AA|CTRL42|Success ", segments[1]);
		String next = ack(inboundConfig(), HL7).split("\r")[0].split("\\|", -1)[9];
		assertEquals(Long.parseLong(msh[9]) + 1, Long.parseLong(next));
	}

	@Test
	public void unreadableMessagesAreRejectedWithTheHeaderTheyHave() throws Exception {
		String noHeader = ack(inboundConfig(), "HELLO");
		assertTrue(noHeader, noHeader.matches("MSH\\|\\^~\\\\&\\|\\|\\|\\|\\|\\d+\\|\\|ACK\\^\\|\\d+\\|P\\|\rMSA\\|AR\\|\\|Failed to serialize message Not an HL7 message.*"));
		this.listener.stop();
		String brokenSegment = ack(inboundConfig(), HL7 + "\rpid|2");
		assertTrue(brokenSegment, brokenSegment.startsWith("MSH|^~\\&|RCV||SND|"));
		assertTrue(brokenSegment, brokenSegment.contains("\rMSA|AR|CTRL42|Failed to serialize message Invalid HL7 segment 3: pid\\F\\2"));
	}

	@Test
	public void repeatableFailureOfTheProcessGivesAnErrorAck() throws Exception {
		this.process = new TestProcess() {
			@Override
			public void publishEvent(FiredEvent event, String trigger) throws TechnicalException {
				throw new TechnicalException("engine busy", true);
			}
		};
		String ack = ack(inboundConfig(), HL7);
		assertTrue(ack, ack.endsWith("\rMSA|AE|CTRL42|An error occurred during message processing engine busy"));
	}

	@Test
	public void failedOrMissingProcessAnswerGivesARejectAck() throws Exception {
		this.process.answer = ProcessSignal.FAILURE;
		this.process.failure = "no patient 4711";
		assertTrue(ack(synchronous(), HL7).endsWith("\rMSA|AR|CTRL42|Failed to serialize message no patient 4711"));
		this.listener.stop();
		this.process = new TestProcess();
		assertTrue(ack(synchronous(), HL7).endsWith("\rMSA|AR|CTRL42|Failed to serialize message The process did not answer within 1000 ms"));
	}

	@Test
	public void withoutApplicationAckAFailedSynchronousCallWritesNothing() throws Exception {
		this.process.answer = ProcessSignal.FAILURE;
		try (Socket socket = send(synchronous(), HL7)) {
			assertEquals(HL7, this.process.next().getText());
			assertNothingWritten(socket);
		}
	}

	@Test
	public void configuredTextsAreEscapedAndEncoded() throws Exception {
		MLLPConfigInbound config = inboundConfig();
		config.setSuccessfullAck("CA");
		config.setSuccessfullMessage("fertig|ä^");
		config.setEncoding("ISO-8859-1");
		config.setSuccessAckPattern(DEFAULT_PATTERN);
		assertTrue(ack(config, HL7).endsWith("\rMSA|CA|CTRL42|fertig\\F\\\u00e4\\S\\ "));
		this.listener.stop();
		config = inboundConfig();
		config.setSuccessAckPattern("MSH|^~\\&|$(MSH/MSH.4)\rMSA|$(ACK.CODE)|$(ACK.TEXT)");
		config.setOverwriteOutboundSteps(true);
		assertEquals("MSH|^~\\&|SFAC\rMSA|AA|Success", ack(config, HL7));
	}
}
