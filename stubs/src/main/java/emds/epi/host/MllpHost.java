// Host example: stands in for the integration server that loads the MLLP adapter; it registers the
// stand-in services, creates the adapter's channels from the command line, drives them as the
// server would and plays the process engine.
package emds.epi.host;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.StreamChannel;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.TCPData;
import emds.epi.decl.server.landscape.entries.TCPEndpointData;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.graph.FormChannelEditor;
import emds.epi.impl.adapter.tcp.mllp.ConnectionCloser;
import emds.epi.impl.adapter.tcp.mllp.MLLPConfigInbound;
import emds.epi.impl.adapter.tcp.mllp.MLLPConfigOutbound;
import emds.epi.impl.adapter.tcp.mllp.MLLPConnectionCloseService;
import emds.epi.impl.adapter.tcp.mllp.MLLPEditorInbound;
import emds.epi.impl.adapter.tcp.mllp.MLLPEditorOutbound;
import emds.epi.impl.adapter.tcp.mllp.MLLPFrameCharacters;
import emds.epi.impl.adapter.tcp.mllp.MLLPListener;
import emds.epi.impl.adapter.tcp.mllp.MLLPListenerValidator;
import emds.epi.impl.adapter.tcp.mllp.MLLPOutboundInstance;
import emds.epi.impl.adapter.tcp.mllp.MLLPOutboundValidator;
import emds.epi.impl.adapter.tcp.mllp.MllpCharacterPanel;
import emds.util.Duration;
import emds.util.FileHelper;
import emds.util.LocalizedStringRepository;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import soffico.ui.editorbase.Editor;

/**
 * Runs one channel of the MLLP adapter as the server would: {@code listen [key=value ...]} for an
 * inbound channel, {@code send [key=value ...]} for an outbound one, {@code edit inbound|outbound
 * [key=value ...]} for the editor of a channel in a window. Host keys set the landscape
 * entry (port, connections, connectionTimeout, address), how the process answers a synchronous
 * channel (reply=echo|fail|none) and the idle time of durable connections (closeAfter=N,UNIT);
 * every other key is a setting of the channel configuration. Reads commands from standard input:
 * state, reset, move PORT or HOST:PORT (changes the landscape entry), send FILE, quit.
 */
public class MllpHost implements EventPublisher {

	private static final String SCENARIO = "host";

	private final ProcessScenario scenario = new ProcessScenario();
	private final LandscapeDirectory landscape = new LandscapeDirectory();
	private final Reference<EnvironmentEntry> entryReference = new Reference<EnvironmentEntry>(SCENARIO, "tcp");
	private final Map<String, String> hostKeys = new LinkedHashMap<String, String>();
	private final Map<String, String> settings = new LinkedHashMap<String, String>();
	private InboundChannel inbound;
	private boolean synchronous;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
		try {
			System.exit(new MllpHost().run(args));
		} catch (IllegalArgumentException e) {
			System.out.println("error: " + e.getMessage());
			System.exit(1);
		}
	}

	private int run(String[] args) throws Exception {
		if (args.length == 0 || !args[0].matches("listen|send|edit") || args[0].equals("edit") && (args.length < 2 || !args[1].matches("inbound|outbound"))) {
			System.out.println("usage: MllpHost listen|send|edit inbound|edit outbound [key=value ...]");
			return 2;
		}
		this.settings.put("name", "mllp");
		for (int i = args[0].equals("edit") ? 2 : 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			if (pair.length != 2) {
				throw new IllegalArgumentException("expected key=value: " + args[i]);
			}
			boolean hostKey = pair[0].matches("port|connections|connectionTimeout|address|reply|closeAfter");
			(hostKey ? this.hostKeys : this.settings).put(pair[0], pair[1]);
		}
		ServiceRegistry.registerService("LandscapeDirectory", this.landscape);
		ServiceRegistry.registerService("EventEngine", new EventService());
		ServiceRegistry.registerService("EnvironmentSettingsService", new EnvironmentSettingsService());
		EnvironmentEntry entry = createEntry(this.hostKeys.containsKey("port") ? this.hostKeys.get("port") : this.hostKeys.get("address"));
		if (entry != null) {
			this.landscape.setEntry(this.entryReference, entry);
		}
		Reference<EnvironmentEntry> reference = entry == null ? null : this.entryReference;
		if (args[0].equals("edit")) {
			return edit(args[1].equals("inbound"), reference);
		}
		return args[0].equals("listen") ? listen(reference) : send(reference);
	}

	/**
	 * @return a TCPData entry for HOST:PORT, a TCPEndpointData entry for a port, null for none
	 */
	private EnvironmentEntry createEntry(String value) {
		if (value == null) {
			return null;
		}
		int colon = value.lastIndexOf(':');
		if (colon >= 0) {
			return new TCPData(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1)));
		}
		return new TCPEndpointData(Integer.parseInt(value), Integer.parseInt(this.hostKeys.getOrDefault("connections", "1")),
				Integer.parseInt(this.hostKeys.getOrDefault("connectionTimeout", "0")));
	}

	/**
	 * Sets each setting through the configuration's bean setter.
	 */
	private void applySettings(StreamChannel config) throws Exception {
		BeanInfo info = Introspector.getBeanInfo(config.getClass());
		for (Map.Entry<String, String> setting : this.settings.entrySet()) {
			PropertyDescriptor property = null;
			for (PropertyDescriptor candidate : info.getPropertyDescriptors()) {
				if (candidate.getName().equals(setting.getKey()) && candidate.getWriteMethod() != null) {
					property = candidate;
				}
			}
			if (property == null) {
				throw new IllegalArgumentException("unknown setting: " + setting.getKey());
			}
			Class<?> type = property.getPropertyType();
			String value = setting.getValue();
			Object converted = type == boolean.class ? Boolean.valueOf(value)
					: type == int.class ? Integer.valueOf(value)
					: type == Duration.class ? new Duration(Long.parseLong(value) * 1000) : value;
			property.getWriteMethod().invoke(config, converted);
		}
	}

	private boolean validate(ChannelValidator validator, StreamChannel config) {
		ValidationResult result = new ValidationResult();
		validator.validateChannel(this.scenario, config, result);
		for (String message : result.getMessages()) {
			System.out.println("invalid: " + message);
		}
		return result.getMessages().isEmpty();
	}

	/**
	 * Creates an inbound channel as the designer does, pointed at the entry, with the settings.
	 */
	private MLLPConfigInbound createInbound(Reference<EnvironmentEntry> reference) throws Exception {
		MLLPConfigInbound config = new MLLPConfigInbound(SCENARIO, 1);
		config.onCreation(this.scenario);
		config.setTcpEndPoint(reference);
		applySettings(config);
		return config;
	}

	/**
	 * Creates an outbound channel as the designer does, pointed at the entry, with the settings.
	 */
	private MLLPConfigOutbound createOutbound(Reference<EnvironmentEntry> reference) throws Exception {
		MLLPConfigOutbound config = new MLLPConfigOutbound(SCENARIO, 2);
		config.onCreation(this.scenario);
		config.setTcpData(reference);
		applySettings(config);
		return config;
	}

	private int listen(Reference<EnvironmentEntry> reference) throws Exception {
		MLLPConfigInbound config = createInbound(reference);
		if (!validate(new MLLPListenerValidator(), config)) {
			return 1;
		}
		MLLPListener listener = new MLLPListener();
		this.inbound = listener;
		this.synchronous = config.isSynchronous();
		listener.init(config);
		listener.setName(config.getQualifiedName());
		listener.setRequiredQOS(new ChannelQOSLevel());
		listener.assignEventPublisher(this);
		listener.start();
		for (Object[] row : listener.getState().getDetailInfo()) {
			if (LocalizedStringRepository.get("description.endpoint").equals(row[1])) {
				System.out.println("listening on port " + row[2]);
			}
		}
		commands(listener::getState, listener::resetAdapterState, null);
		listener.stop();
		System.out.println("stopped");
		return 0;
	}

	private int send(Reference<EnvironmentEntry> reference) throws Exception {
		MLLPConfigOutbound config = createOutbound(reference);
		if (!validate(new MLLPOutboundValidator(), config)) {
			return 1;
		}
		ConnectionCloser closer = new ConnectionCloser();
		ConfigurationElement element = new ConfigurationElement();
		element.setAttribute("timeout", this.hostKeys.get("closeAfter"));
		closer.loadConfiguration(element);
		ServiceRegistry.registerService(MLLPConnectionCloseService.NAME, closer);
		MLLPOutboundInstance channel = new MLLPOutboundInstance();
		channel.init(config);
		channel.setName(config.getQualifiedName());
		channel.start();
		String encoding = config.getSerializationConfig(SerializerMode.OUTGOING).getEncoding();
		commands(channel::getState, channel::resetAdapterState, file -> {
			String text = new String(FileHelper.readContent(new File(file)), encoding).replaceAll("\r?\n", "\r");
			Map<String, Object> props = new HashMap<String, Object>();
			props.put("MSG", new Message(text, null));
			Message response = (Message) channel.serveMethod(props, false).get("MSG");
			System.out.println(response == null ? "sent " + file : "response:\n  " + response.getText().replace("\r", "\n  "));
		});
		channel.stop();
		closer.releaseService();
		System.out.println("stopped");
		return 0;
	}

	/**
	 * Opens the channel's editor on an editing copy in a window; Save writes the editor's state
	 * into the copy, validates it and prints its settings.
	 */
	private int edit(boolean inbound, Reference<EnvironmentEntry> reference) throws Exception {
		StreamChannel config = inbound ? createInbound(reference) : createOutbound(reference);
		StreamChannel copy = inbound ? new MLLPConfigInbound(SCENARIO, 1) : new MLLPConfigOutbound(SCENARIO, 2);
		config.copyState(this.scenario, copy);
		FormChannelEditor editor = inbound ? new MLLPEditorInbound() : new MLLPEditorOutbound();
		ChannelValidator validator = inbound ? new MLLPListenerValidator() : new MLLPOutboundValidator();
		CountDownLatch closed = new CountDownLatch(1);
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame("MLLP " + (inbound ? "inbound" : "outbound") + " channel " + config.getName());
			Editor.setMainFrame(frame);
			editor.openEditor(this.scenario, copy);
			JButton save = new JButton("Save");
			save.addActionListener(event -> {
				try {
					editor.save();
					if (validate(validator, copy)) {
						printSettings(copy);
					}
				} catch (Exception e) {
					System.out.println("error: " + e.getMessage());
				}
			});
			frame.add(new JScrollPane(editor.getSettingsPanel()), BorderLayout.CENTER);
			frame.add(save, BorderLayout.SOUTH);
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent event) {
					closed.countDown();
				}
			});
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.pack();
			frame.setVisible(true);
		});
		closed.await();
		return 0;
	}

	/**
	 * Prints each setting as name=value; frame characters as hex bytes.
	 */
	private static void printSettings(StreamChannel config) throws Exception {
		StringBuilder text = new StringBuilder();
		for (PropertyDescriptor property : Introspector.getBeanInfo(config.getClass()).getPropertyDescriptors()) {
			if (property.getReadMethod() == null || property.getName().equals("class")) {
				continue;
			}
			Object value = property.getReadMethod().invoke(config);
			if (value instanceof MLLPFrameCharacters) {
				MLLPFrameCharacters chars = (MLLPFrameCharacters) value;
				value = "start " + MllpCharacterPanel.formatByteValue(chars.getStartOfBlock()) + ", end "
						+ MllpCharacterPanel.formatByteValues(chars.getEndOfBlock()) + ", ack "
						+ MllpCharacterPanel.formatByteValue(chars.getAcknowledge()) + ", nak "
						+ MllpCharacterPanel.formatByteValue(chars.getNegAcknowledge());
			}
			text.append(property.getName()).append('=').append(String.valueOf(value).replace("\r", "\\r")).append('\n');
		}
		for (SerializerMode mode : SerializerMode.values()) {
			text.append("serialization.").append(mode).append('=').append(config.getSerializationConfig(mode).getEncoding()).append('\n');
			for (StreamStepConfig step : config.getStreamSteps(mode)) {
				text.append("step.").append(mode).append('=').append(step.getName()).append('\n');
			}
		}
		System.out.print(text);
		System.out.flush();
	}

	/**
	 * What a file is sent with.
	 */
	private interface Sender {
		void send(String file) throws Exception;
	}

	/**
	 * Runs the commands of standard input until quit or its end.
	 */
	private void commands(Supplier<AdapterState> state, Runnable reset, Sender sender) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			String command = line.trim();
			if (command.equals("state")) {
				printState(state.get());
			} else if (command.equals("reset")) {
				reset.run();
			} else if (command.startsWith("move ")) {
				this.landscape.setEntry(this.entryReference, createEntry(command.substring(5).trim()));
			} else if (command.startsWith("send ") && sender != null) {
				try {
					sender.send(command.substring(5).trim());
				} catch (Exception e) {
					System.out.println("error: " + e.getMessage());
				}
			} else if (!command.isEmpty()) {
				System.out.println("unknown command: " + command);
			}
		}
	}

	private static void printState(AdapterState state) {
		System.out.println("state: " + (state.getAdapterState() == 1 ? "running" : "stopped"));
		System.out.println("last error: " + state.getLastError());
		for (Object[] row : state.getDetailInfo()) {
			System.out.println("  " + row[1] + ": " + row[2]);
		}
	}

	/**
	 * The process: prints every message it receives, one segment a line, and answers a
	 * synchronous channel as reply= says: with the message, with a failure, or not at all.
	 */
	@Override
	public void publishEvent(FiredEvent event, String trigger) {
		Message message = (Message) event.getEventProperties().getVariable("MSG");
		StringBuilder text = new StringBuilder("process received on " + event.getName().getLocalPart() + ":\n");
		for (String segment : message.getText().split("\r")) {
			text.append("  ").append(segment).append('\n');
		}
		System.out.print(text);
		System.out.flush();
		String reply = this.hostKeys.getOrDefault("reply", "echo");
		if (this.synchronous && !reply.equals("none")) {
			VariableContainer data = new VariableContainer();
			if (reply.equals("fail")) {
				data.setDefaultError("The process rejected the message");
			} else {
				data.setVariable("MSG", message);
			}
			this.inbound.onResponseMessage(reply.equals("fail") ? ProcessSignal.FAILURE : ProcessSignal.SUCCESS, data, trigger);
		}
	}
}
