package emds.epi.impl.adapter.tcp.mllp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Registers the host's services as the server does and plays the process in the tests. */
class MllpTestSupport {

	static final String SCENARIO = "test";
	static final String HL7 = "MSH|^~\\&|SND|SFAC|RCV|RFAC|20260101120000||ADT^A01|CTRL42|P|2.5\rPID|1||4711";

	static LandscapeDirectory landscape;
	static final Reference<EnvironmentEntry> ENTRY = new Reference<EnvironmentEntry>(SCENARIO, "tcp");

	static void registerServices(EnvironmentEntry entry) {
		landscape = new LandscapeDirectory();
		ServiceRegistry.registerService("LandscapeDirectory", landscape);
		ServiceRegistry.registerService("EventEngine", new EventService());
		ServiceRegistry.registerService("EnvironmentSettingsService", new EnvironmentSettingsService());
		landscape.setEntry(ENTRY, entry);
	}

	static MLLPConfigInbound inboundConfig() {
		MLLPConfigInbound config = new MLLPConfigInbound(SCENARIO, 1);
		config.setName("in");
		config.setTcpEndPoint(ENTRY);
		return config;
	}

	/** The process: keeps each message and, for a synchronous channel, answers as set. */
	static class TestProcess implements EventPublisher {
		final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
		InboundChannel channel;
		ProcessSignal answer;
		String failure;

		@Override
		public void publishEvent(FiredEvent event, String trigger) throws EpiBaseException {
			Message message = (Message) event.getEventProperties().getVariable("MSG");
			this.received.add(message);
			if (this.answer != null) {
				VariableContainer data = new VariableContainer();
				data.setVariable("MSG", message);
				if (this.failure != null) {
					data.setDefaultError(this.failure);
				}
				this.channel.onResponseMessage(this.answer, data, trigger);
			}
		}

		Message next() throws InterruptedException {
			return this.received.poll(5, TimeUnit.SECONDS);
		}
	}

	static MLLPListener start(MLLPConfigInbound config, TestProcess process) throws Exception {
		MLLPListener listener = new MLLPListener();
		listener.init(config);
		listener.setName(config.getQualifiedName());
		listener.setRequiredQOS(new ChannelQOSLevel());
		listener.assignEventPublisher(process);
		process.channel = listener;
		listener.start();
		return listener;
	}

	static Map<String, Object> state(AdapterState state) {
		Map<String, Object> details = new HashMap<String, Object>();
		for (Object[] row : state.getDetailInfo()) {
			details.put((String) row[1], row[2]);
		}
		return details;
	}

	/** Waits until the state shows the value, as the counters follow the answer on the wire. */
	static void awaitState(InboundChannel channel, String name, Object value) throws InterruptedException {
		for (int i = 0; i < 100 && !value.equals(state(channel.getState()).get(name)); i++) {
			Thread.sleep(50);
		}
		org.junit.Assert.assertEquals(value, state(channel.getState()).get(name));
	}

	static int port(InboundChannel channel) {
		return (Integer) state(channel.getState()).get("Endpoint");
	}

	/** Fails when the channel writes anything within half a second. */
	static void assertNothingWritten(Socket socket) throws IOException {
		socket.setSoTimeout(500);
		try {
			org.junit.Assert.fail("an answer was written: " + socket.getInputStream().read());
		} catch (SocketTimeoutException expected) {
			// nothing written
		}
	}

	static byte[] frame(String text) {
		return ("\u000b" + text + "\u001c\r").getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Reads one frame (or acknowledge) and gives its content. */
	static String readFrame(InputStream in) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		if (in.read() != 0x0b) {
			throw new IOException("no start byte");
		}
		int b;
		while ((b = in.read()) != 0x1c) {
			if (b < 0) {
				throw new IOException("end of stream in frame");
			}
			content.write(b);
		}
		in.read();
		return new String(content.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
