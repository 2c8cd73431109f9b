/*
 * Tests for the MLLP channel editors, the frame-character panel, the validators and the copying of
 * channel settings. The settings helper turns every bean property of a channel, plus its
 * serialization for each mode, into a sorted map of text, so two channels can be compared with a
 * single equality check. customInbound and customOutbound fill in non-default values. roundTrip
 * then overwrites a channel with defaults while its editor is open and saves the editor. It
 * expects the original settings back, which shows that the editor writes back every value it
 * displays.
 */
package emds.epi.impl.adapter.tcp.mllp;

import static emds.epi.impl.adapter.tcp.mllp.MllpTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.StreamChannel;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.decl.server.landscape.entries.TCPData;
import emds.epi.decl.server.landscape.entries.TCPEndpointData;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.util.Duration;

import java.awt.Component;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JLabel;

import org.junit.Before;
import org.junit.Test;

public class MLLPEditorTest {

	/**
	 * A second landscape entry holding a host and port, for channels that connect out rather than
	 * listen.
	 */
	private static final Reference<EnvironmentEntry> ADDRESS = new Reference<EnvironmentEntry>(SCENARIO, "address");

	private final ProcessScenario scenario = new ProcessScenario();

	@Before
	public void services() {
		// Both kinds of entry use port 2575, so a listening channel and a connecting channel each
		// find a value for their address panel.
		registerServices(new TCPEndpointData(2575, 1, 0));
		landscape.setEntry(ADDRESS, new TCPData("localhost", 2575));
	}

	/** Every setting of a channel as text. */
	private static Map<String, String> settings(StreamChannel config) throws Exception {
		// A TreeMap keeps the keys sorted by property name, so when an assertion fails, both maps
		// print in the same order.
		Map<String, String> result = new TreeMap<String, String>();
		// Each readable bean property is read by reflection; this includes "class" from getClass.
		for (PropertyDescriptor property : Introspector.getBeanInfo(config.getClass()).getPropertyDescriptors()) {
			Object value = property.getReadMethod().invoke(config);
			// Frame characters become a list of their four values, with the end bytes as hex text,
			// so equal characters give equal text whatever the instance.
			if (value instanceof MLLPFrameCharacters) {
				MLLPFrameCharacters chars = (MLLPFrameCharacters) value;
				value = Arrays.asList(chars.getStartOfBlock(), MllpCharacterPanel.formatByteValues(chars.getEndOfBlock()), chars.getAcknowledge(),
						chars.getNegAcknowledge());
			} else if (value instanceof Duration) {
				// A Duration is reduced to its milliseconds; for example, new Duration(7000)
				// becomes "7000".
				value = ((Duration) value).getMillis();
			}
			// Lists go through names, so a list of step configs shows as their names.
			result.put(property.getName(), String.valueOf(value instanceof List ? names((List<?>) value) : value));
		}
		// Serialization takes a mode argument, so it is not a bean property and is added here
		// separately. After customize, the INGOING entry reads "ISO-8859-1[trim]".
		for (SerializerMode mode : SerializerMode.values()) {
			result.put("serialization " + mode, config.getSerializationConfig(mode).getEncoding() + names(config.getStreamSteps(mode)));
		}
		return result;
	}

	private static List<String> names(List<?> list) {
		List<String> names = new ArrayList<String>();
		for (Object item : list) {
			// Step configs are shown by name and every other item by String.valueOf.
			names.add(item instanceof StreamStepConfig ? ((StreamStepConfig) item).getName() : String.valueOf(item));
		}
		return names;
	}

	/**
	 * The start and end bytes vary per call, while acknowledge and negative acknowledge are fixed
	 * at 0x07 and 0x16.
	 */
	private static MLLPFrameCharacters chars(int start, byte... end) {
		MLLPFrameCharacters chars = new MLLPFrameCharacters();
		chars.setStartOfBlock(start);
		chars.setEndOfBlock(end);
		chars.setAcknowledge(0x07);
		chars.setNegAcknowledge(0x16);
		return chars;
	}

	private static void customize(StreamChannel config) {
		// Each direction gets its own encoding and one named step, so the two modes are told apart
		// in settings.
		config.setSerializationConfig(new MessageSerializationConfig("ISO-8859-1"), SerializerMode.INGOING);
		config.setStreamSteps(new ArrayList<StreamStepConfig>(Arrays.asList(new StreamStepConfig("trim"))), SerializerMode.INGOING);
		config.setSerializationConfig(new MessageSerializationConfig("US-ASCII"), SerializerMode.OUTGOING);
		config.setStreamSteps(new ArrayList<StreamStepConfig>(Arrays.asList(new StreamStepConfig("wrap"))), SerializerMode.OUTGOING);
	}

	/**
	 * Sets values for the inbound settings, so that roundTrip can detect any setting the editor
	 * fails to write back.
	 */
	private static MLLPConfigInbound customInbound() {
		MLLPConfigInbound config = inboundConfig();
		customize(config);
		config.setSynchronous(true);
		config.setTimeout(new Duration(7000));
		config.setNeedAcknowldegement(true);
		config.setAppAcknowledge(true);
		config.setSuccessfullAck("CA");
		config.setSuccessfullMessage("accepted");
		config.setErrorAck("CE");
		config.setErrorMessage("failed");
		config.setErrorDetail(true);
		config.setRejectedAck("CR");
		config.setRejectedMessage("refused");
		config.setRejectDetail(true);
		config.setSuccessAckPattern("MSH|^~\\&|S\rMSA|$(ACK.CODE)");
		config.setErrorAckPattern("MSH|^~\\&|E\rMSA|$(ACK.CODE)");
		config.setRejectAckPattern("MSH|^~\\&|R\rMSA|$(ACK.CODE)");
		config.setEncoding("ISO-8859-1");
		config.setSignalEndOfConnection(true);
		config.setOverwriteOutboundSteps(true);
		// The acknowledge steps are added to the list returned by the getter, in place, because no
		// setter is used.
		config.getAckOutboundSteps().add(new StreamStepConfig("ackstep"));
		config.setInboundFrameChars(chars(0x0c, (byte) 0x1d));
		// An end of block two bytes long checks that more than one byte survives the round trip.
		config.setOutboundFrameChars(chars(0x0e, (byte) 0x1e, (byte) 0x0a));
		config.setMaxNumberOfJunkBytes(10);
		return config;
	}

	private static MLLPConfigOutbound customOutbound() {
		MLLPConfigOutbound config = new MLLPConfigOutbound(SCENARIO, 2);
		config.setName("out");
		config.setTcpData(ADDRESS);
		customize(config);
		config.setSynchronous(false);
		config.setTimeout(new Duration(9000));
		config.setNeedAcknowldegement(true);
		config.setKeepConnectionAlive(true);
		config.setInboundFrameChars(chars(0x0c, (byte) 0x1d));
		config.setOutboundFrameChars(chars(0x0e, (byte) 0x1e, (byte) 0x0a));
		config.setMaxNumberOfJunkBytes(10);
		return config;
	}

	/** The text of the label on the left of the editor's address panel. */
	private static String addressLabel(emds.epi.graph.FormChannelEditor editor) {
		// Treats the component just before the NetworkAddressPanel as its label, so the loop
		// starts at index 1. Returns null if no such panel exists.
		Component[] components = editor.getSettingsPanel().getComponents();
		for (int i = 1; i < components.length; i++) {
			if (components[i] instanceof NetworkAddressPanel)
				return ((JLabel) components[i - 1]).getText();
		}
		return null;
	}

	/**
	 * Opens the editor, checks the address label, puts defaults into the channel, saves: the
	 * channel holds what was read.
	 */
	private void roundTrip(StreamChannel config, StreamChannel defaults, emds.epi.graph.FormChannelEditor editor, String label) throws Exception {
		// The settings are captured before the editor opens. The assertFalse after copyState makes
		// sure the defaults really changed something; otherwise the final equality would prove
		// nothing.
		Map<String, String> before = settings(config);
		editor.openEditor(this.scenario, config);
		assertEquals(label, addressLabel(editor));
		defaults.copyState(this.scenario, config);
		assertFalse(before.equals(settings(config)));
		editor.save();
		assertEquals(before, settings(config));
	}

	@Test
	public void inboundEditorWritesBackEverySettingItShows() throws Exception {
		MLLPConfigInbound config = customInbound();
		MLLPConfigInbound defaults = new MLLPConfigInbound(SCENARIO, 1);
		defaults.setInboundFrameChars(new MLLPFrameCharacters());
		defaults.setOutboundFrameChars(new MLLPFrameCharacters());
		// A listening channel labels its address "Endpoint".
		roundTrip(config, defaults, new MLLPEditorInbound(), "Endpoint");
		// Once it connects out to ADDRESS, the same editor labels the address "Connection".
		config.setInitConnection(true);
		config.setTcpEndPoint(ADDRESS);
		roundTrip(config, defaults, new MLLPEditorInbound(), "Connection");
	}

	@Test
	public void outboundEditorWritesBackEverySettingItShows() throws Exception {
		MLLPConfigOutbound defaults = new MLLPConfigOutbound(SCENARIO, 2);
		defaults.setInboundFrameChars(new MLLPFrameCharacters());
		defaults.setOutboundFrameChars(new MLLPFrameCharacters());
		roundTrip(customOutbound(), defaults, new MLLPEditorOutbound(), "Connection");
	}

	@Test
	public void frameCharacterTextIsCheckedParsedAndFormatted() {
		// Text is valid when each value is 0x or 0X followed by one or two hex digits; spaces
		// between values are optional. Empty text, a bare 0x, a non-hex digit, a missing prefix or
		// three digits all fail.
		assertTrue(MllpCharacterPanel.isValidBytes("0x1C 0x0D"));
		assertTrue(MllpCharacterPanel.isValidBytes("0X1c0x0d"));
		assertTrue(MllpCharacterPanel.isValidBytes("0x1"));
		assertFalse(MllpCharacterPanel.isValidBytes(""));
		assertFalse(MllpCharacterPanel.isValidBytes("0x1C 0x"));
		assertFalse(MllpCharacterPanel.isValidBytes("0x1G"));
		assertFalse(MllpCharacterPanel.isValidBytes("1C"));
		assertFalse(MllpCharacterPanel.isValidBytes("0x123"));
		assertArrayEquals(new byte[] { 0x1c, 0x0d }, MllpCharacterPanel.parseByteValues("0x1C 0x0D"));
		// Without spaces, "0x10x0d" is read as 0x1 followed by 0x0d.
		assertArrayEquals(new byte[] { 0x01, 0x0d }, MllpCharacterPanel.parseByteValues("0x10x0d"));
		// parseByteValues turns "0x1FF" into the single byte 0xff.
		assertArrayEquals(new byte[] { (byte) 0xff }, MllpCharacterPanel.parseByteValues("0x1FF"));
		// Formatting always gives two uppercase hex digits per byte, separated by spaces.
		assertEquals("0x1C 0x0D 0x8F", MllpCharacterPanel.formatByteValues(new byte[] { 0x1c, 0x0d, (byte) 0x8f }));
		assertEquals("0x0B", MllpCharacterPanel.formatByteValue(11));
	}

	@Test
	public void characterPanelStoresItsFieldsIntoTheFrameCharacters() {
		// initialize fills the fields, and store writes them into a fresh instance. Every checked
		// value therefore comes from the panel, not from the object that was passed in.
		MllpCharacterPanel panel = new MllpCharacterPanel();
		MLLPFrameCharacters custom = chars(0x0c, (byte) 0x1d, (byte) 0x0a);
		panel.initialize(custom);
		MLLPFrameCharacters stored = new MLLPFrameCharacters();
		panel.store(stored);
		assertEquals(0x0c, stored.getStartOfBlock());
		assertArrayEquals(new byte[] { 0x1d, 0x0a }, stored.getEndOfBlock());
		assertEquals(0x07, stored.getAcknowledge());
		assertEquals(0x16, stored.getNegAcknowledge());
	}

	/**
	 * Runs the validator against the test scenario and returns only the message texts.
	 */
	private List<String> validate(ChannelValidator validator, StreamChannel config) {
		ValidationResult result = new ValidationResult();
		validator.validateChannel(this.scenario, config, result);
		return result.getMessages();
	}

	@Test
	public void validatorsReportAMissingNameAndEndpoint() {
		// Complete configs give no messages. A null name gives the prefix "null: " and an empty
		// name gives ": ". Inbound reports a missing endpoint, outbound a missing address.
		assertTrue(validate(new MLLPListenerValidator(), inboundConfig()).isEmpty());
		assertTrue(validate(new MLLPOutboundValidator(), customOutbound()).isEmpty());
		List<String> inbound = validate(new MLLPListenerValidator(), new MLLPConfigInbound(SCENARIO, 1));
		assertEquals(Arrays.asList("null: The adapter name is not specified", "null: no TCP endpoint selected"), inbound);
		MLLPConfigOutbound outbound = new MLLPConfigOutbound(SCENARIO, 2);
		outbound.setName("");
		assertEquals(Arrays.asList(": The adapter name is not specified", ": no TCP address selected"), validate(new MLLPOutboundValidator(), outbound));
	}

	@Test
	public void creationRecordsTheDefaultInterfaceAndCopyStateCopiesEverySetting() throws Exception {
		MLLPConfigInbound inbound = customInbound();
		inbound.onCreation(this.scenario);
		assertEquals("DEFAULT_INTERFACE (REQUEST_RESPONSE)", this.scenario.getServiceInterface(inbound.getReference()));
		MLLPConfigInbound inboundCopy = new MLLPConfigInbound(SCENARIO, 1);
		inbound.copyState(this.scenario, inboundCopy);
		assertEquals(settings(inbound), settings(inboundCopy));
		// copyState must produce new frame character and step objects, not share them with the
		// source.
		assertNotSame(inbound.getInboundFrameChars(), inboundCopy.getInboundFrameChars());
		assertNotSame(inbound.getAckOutboundSteps().get(0), inboundCopy.getAckOutboundSteps().get(0));
		MLLPConfigOutbound outbound = customOutbound();
		outbound.setServer(true);
		MLLPConfigOutbound outboundCopy = new MLLPConfigOutbound(SCENARIO, 2);
		outbound.copyState(this.scenario, outboundCopy);
		assertEquals(settings(outbound), settings(outboundCopy));
		// The end-of-block byte array itself must also be a new array in the copy.
		assertNotSame(outbound.getOutboundFrameChars().getEndOfBlock(), outboundCopy.getOutboundFrameChars().getEndOfBlock());
	}
}
