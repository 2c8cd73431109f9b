/*
 * Provides a Swing form for editing an outbound MLLP channel configuration. createComponents
 * builds the widgets and must run before layoutComponents, which adds those same fields to the
 * form as rows. readChannelState copies the channel's MLLPConfigOutbound values into the widgets,
 * and writeChannelState copies them back. The two MLLPFrameCharacters fields hold the frame
 * settings between those calls, and the button dialogs edit them in between. The editor also
 * listens to the synchronous combo box so that the timeout panel is enabled only in synchronous
 * mode.
 */
package emds.epi.impl.adapter.tcp.mllp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.graph.FormChannelEditor;
import emds.epi.impl.adapter.stream.SerializerConfigComponent2;
import emds.util.JTimingPanel;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JStringComboBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Editor for the MLLP outbound configuration
 */
public class MLLPEditorOutbound extends FormChannelEditor implements ItemListener {
	/**
	 * Each pair of labels below fills one combo box in createComponents. readChannelState selects
	 * a label with selectByBoolean, and writeChannelState reads it back with getBooleanVal, so the
	 * order in which a pair is passed decides which label stands for true.
	 */
	static final String MODE_CONN_SINGLE = LocalizedStringRepository.get("description.temporary_connection");
	static final String	MODE_CONN_ALIVE = LocalizedStringRepository.get("description.durable_connection"); 
	
	static final String MODE_SYNCHRONOUS = LocalizedStringRepository.get("description.synchronous_(wait_for_hl7_response/acknowledge)");
	static final String MODE_ASYNCHRONOUS = LocalizedStringRepository.get("description.asynchronous");
	static final String MODE_AUTO_ACKNOWLEDGE = LocalizedStringRepository.get("description.automatic_acknowledgement_(mllp-version_2)");
	static final String MODE_NO_ACKNOWLEDGE = LocalizedStringRepository.get("description.without_acknowledgement_(mllp-version_1)");
	
	/** Configuration Component - Inbound and Output section */
	private SerializerConfigComponent2 inboundConfigComponent;
	private SerializerConfigComponent2 outboundConfigComponent;
	
	/** Box with synchronous indicator */
	private JStringComboBox synchronousBox;
	/** Box with acknowledge indicator - i.e. make it V1 or V2 */
	private JStringComboBox acknowledgeBox;
	/** Box with flags for connection */
	private JStringComboBox connectionBox;

	/** Label with configured address */
	private JLabel addressLabel;
	/** Panel for configuration of TCP Address */
	private NetworkAddressPanel networkAddressPanel;

	/** Panel for timeout for outbound - used in synchronous mode */
	private JTimingPanel timingPanel;
	/** Container for MLLP configuration	 */
	private Box mllpConfigBox;
	/** Button for configuration of inbound characters */
	private JButton btConfigMllpReader;
	/** CheckBox for allowing junk */
	private JCheckBox allowJunkBytesBox;
	/** Button for configuration of outbound characters */
	private JButton btConfigMllpWriter;
	
	/** Data of configuration of inbound frame */
	private MLLPFrameCharacters mllpInChars=new MLLPFrameCharacters();
	/** Data of configuration of outbound frame */
	private MLLPFrameCharacters mllpOutChars=new MLLPFrameCharacters();

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		// Rows appear in call order, and every component used here is a field built in
		// createComponents, so a null would be added if that method had not run first.
		appendComponent(LocalizedStringRepository.get("description.mode"), synchronousBox);
		appendComponent(LocalizedStringRepository.get("description.connection_mode"), connectionBox);
		appendComponent(LocalizedStringRepository.get("description.llp_handshake_(ack)"), acknowledgeBox);
		appendComponent(LocalizedStringRepository.get("description.mllp-framecharacters"), mllpConfigBox);
		// addressLabel is the same label handed to NetworkAddressPanel in createComponents, so the
		// panel's own label serves as this row's caption.
		appendComponent(addressLabel, networkAddressPanel);
		appendComponent(LocalizedStringRepository.get("description.synchronous_timeout"), timingPanel);
		appendSeparator(LocalizedStringRepository.get("description.request_message"));
		appendComponent(LocalizedStringRepository.get("description.serialization"), outboundConfigComponent);
		appendSeparator(LocalizedStringRepository.get("description.response_message"));
		appendComponent(LocalizedStringRepository.get("description.de-serialization"), inboundConfigComponent);
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		addressLabel = new JLabel();
		networkAddressPanel = new NetworkAddressPanel(addressLabel);
		synchronousBox = new JStringComboBox(new String[]{MODE_ASYNCHRONOUS, MODE_SYNCHRONOUS});
		acknowledgeBox = new JStringComboBox(new String[]{MODE_NO_ACKNOWLEDGE, MODE_AUTO_ACKNOWLEDGE});
		connectionBox = new JStringComboBox(new String[]{MODE_CONN_SINGLE, MODE_CONN_ALIVE});
		
		inboundConfigComponent = new SerializerConfigComponent2(SerializerMode.INGOING,null);
		outboundConfigComponent = new SerializerConfigComponent2(SerializerMode.OUTGOING,null);
		timingPanel = new JTimingPanel();
		btConfigMllpReader =new JButton(LocalizedStringRepository.get("description.inbound-handling"));
		allowJunkBytesBox = new JCheckBox(LocalizedStringRepository.get("description.allow_junk_bytes"));
		btConfigMllpWriter  =new JButton(LocalizedStringRepository.get("description.outbound-handling"));
		
		btConfigMllpReader.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Create Dialog zum konfigurieren
				MllpCharacterPanel mllpDialog = new MllpCharacterPanel();
				// Only a true result from the dialog marks the editor modified. The mllpInChars
				// object passed in is the one writeChannelState later stores in the config.
				if (mllpDialog.showAsDialog(mllpInChars)) {
					setModified(true);
				}
			}
		});
		btConfigMllpWriter.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Create Dialog zum konfigurieren
				MllpCharacterPanel mllpDialog = new MllpCharacterPanel();
				// Same flow as the reader button, but for the outbound frame settings held in
				// mllpOutChars.
				if (mllpDialog.showAsDialog(mllpOutChars)) {
					setModified(true);
				}
			}
		});
		
		mllpConfigBox =Box.createHorizontalBox();
		mllpConfigBox.add(btConfigMllpReader);
		mllpConfigBox.add(Box.createHorizontalStrut(4));
		mllpConfigBox.add(allowJunkBytesBox);
		mllpConfigBox.add(Box.createHorizontalStrut(10));
		mllpConfigBox.add(btConfigMllpWriter);
		// Only synchronousBox is registered, which is why itemStateChanged reacts to that source
		// alone.
		synchronousBox.addItemListener(this);
	}

	@Override
	protected void readChannelState(boolean onInit) {
		super.readChannelState(onInit);
		// The channel must be an MLLPConfigOutbound; any other channel type fails here with a
		// ClassCastException.
		MLLPConfigOutbound config = (MLLPConfigOutbound)channel;
		networkAddressPanel.initialize(scenario, config.isServer(), config.getTcpData());
		synchronousBox.selectByBoolean(config.isSynchronous());
		acknowledgeBox.selectByBoolean(config.isNeedAcknowldegement());
		connectionBox.selectByBoolean(config.isKeepConnectionAlive());
		// The field is replaced by whatever the config returns. The object created at field
		// initialisation is therefore used only until the first read.
		mllpInChars=config.getInboundFrameChars();
		int maxNumberOfJunkBytes = config.getMaxNumberOfJunkBytes();
		// The config holds a count, but the form shows only on or off: any value above zero checks
		// the box.
		allowJunkBytesBox.setSelected(maxNumberOfJunkBytes > 0);
		mllpOutChars=config.getOutboundFrameChars();
		inboundConfigComponent.initialize(scenario);
		outboundConfigComponent.initialize(scenario);
		
		inboundConfigComponent.setConfig(
				config.getSerializationConfig(SerializerMode.INGOING),
				config.getStreamSteps(SerializerMode.INGOING));
		outboundConfigComponent.setConfig(
				config.getSerializationConfig(SerializerMode.OUTGOING),
				config.getStreamSteps(SerializerMode.OUTGOING));
		timingPanel.setDuration(config.getTimeout(), 30);
		// Selecting asynchronous, the box's first entry, fires no item event.
		timingPanel.setEnabled(synchronousBox.getBooleanVal());
	}
	
	@Override
	protected void writeChannelState() throws EpiBaseException {
		super.writeChannelState();
		MLLPConfigOutbound config = (MLLPConfigOutbound)channel;
		config.setInboundFrameChars(mllpInChars);
		// The count round-trips lossily. For example, a stored 5 is read as checked and written
		// back as 10, and a stored 0 stays 0.
		int maxNumberOfJunkBytes=allowJunkBytesBox.isSelected() ? 10: 0;
		config.setMaxNumberOfJunkBytes(maxNumberOfJunkBytes);
		config.setOutboundFrameChars(mllpOutChars);

		// The server flag and the endpoint reference both come from the address panel that
		// readChannelState initialised with the config's values.
		config.setServer(networkAddressPanel.isServer());
		config.setTcpData(networkAddressPanel.getSelectedReference());
		config.setSynchronous(synchronousBox.getBooleanVal());
		config.setTimeout(timingPanel.getDuration());
		config.setNeedAcknowldegement(acknowledgeBox.getBooleanVal());
		// Inbound (response) and outbound (request) settings are stored under separate
		// SerializerMode keys, matching how readChannelState loaded them into the two components.
		config.setSerializationConfig(inboundConfigComponent.getConfig(),SerializerMode.INGOING);
		config.setStreamSteps(inboundConfigComponent.getFilterSteps(),SerializerMode.INGOING);
		config.setSerializationConfig(outboundConfigComponent.getConfig(),SerializerMode.OUTGOING);
		config.setStreamSteps(outboundConfigComponent.getFilterSteps(),SerializerMode.OUTGOING);
		config.setKeepConnectionAlive(connectionBox.getBooleanVal());
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// A selection change in a JComboBox fires DESELECTED for the old item and SELECTED for the
		// new one. Ignoring the first keeps the update to one run per change.
		if (e.getStateChange() == ItemEvent.DESELECTED) {
			return;
		}
		Object eventSource = e.getSource();
		if (eventSource == synchronousBox) {
			// The timeout applies only to synchronous mode, so switching to asynchronous disables
			// its panel, and switching back enables it.
			timingPanel.setEnabled(synchronousBox.getBooleanVal());
		}
	}
}
