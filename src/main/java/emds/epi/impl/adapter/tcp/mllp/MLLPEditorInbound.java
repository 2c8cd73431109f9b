/*
 * Builds the settings form for an inbound MLLP channel and moves values between it and an
 * MLLPConfigInbound. createComponents builds the widgets and wires their listeners, and
 * layoutComponents then places those same fields, so it needs them created first. readChannelState
 * copies the channel config into the widgets, and writeChannelState copies the widgets back into
 * it. The three acknowledgement patterns and the two frame-character objects are not shown in any
 * widget: they are held in fields between those two calls and changed only through dialogs.
 * Selection changes in the mode and acknowledgement boxes run itemStateChanged, which sets what
 * may be edited.
 */
package emds.epi.impl.adapter.tcp.mllp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.graph.FormChannelEditor;
import emds.epi.impl.adapter.stream.SerializerConfigComponent2;
import emds.epi.impl.adapter.stream.StreamStepComponent;
import emds.util.JTimingPanel;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEncodingBox;
import emds.util.swing.JInfoDetailSerializerCompConfig;
import emds.util.swing.JInfoDetailSettingColl;
import emds.util.swing.JStringComboBox;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Defines a panel for the configuration of an inbound mllp component, used for server and client mode.
 */
public class MLLPEditorInbound extends FormChannelEditor implements ItemListener, ChangeListener {

    /**
     * Each label is also a combo-box entry, and the order of the arrays in createComponents fixes
     * its index. For synchronousBox, index 0 is asynchronous and 1 is synchronous, and that index
     * is what selectByBoolean and getBooleanVal exchange with the config.
     */
    static final String MODE_RAISE_ON_ERROR = LocalizedStringRepository.get("description.raise_event_on_error");
    static final String MODE_RAISE_ALWAYS = LocalizedStringRepository.get("description.raise_event_on_client_connect_or_error");
    static final String MODE_SYNCHRONOUS = LocalizedStringRepository.get("description.synchronous_(wait_for_completion_of_process)_");
    static final String MODE_ASYNCHRONOUS = LocalizedStringRepository.get("description.asynchronous_(start_processing_asynchronous)");

    static final String MODE_AUTO_ACKNOWLEDGE = LocalizedStringRepository.get("description.automatic_acknowledgement_(mllp-version_2)");
    static final String MODE_NO_ACKNOWLEDGE = LocalizedStringRepository.get("description.without_acknowledgement_(mllp-version_1)");
    static final String MODE_NO_APP_ACKNOWLEDGE = LocalizedStringRepository.get("description.disabled");
    static final String MODE_AUTO_APP_ACKNOWLEDGE = LocalizedStringRepository.get("description.enabled");
    static final String ERR_MODE_DEFAULT = LocalizedStringRepository.get("description.use_standard_outbound_processing_for_serialization_of_errors");
    static final String ERR_MODE_OVERWRITE = LocalizedStringRepository.get("description.user_defined_serialization_of_errors");

    private SerializerConfigComponent2 inboundConfigComponent;
    private SerializerConfigComponent2 outboundConfigComponent;
    private StreamStepComponent streamStepConfigComponent;

    private JLabel addressLabel;
    private NetworkAddressPanel networkAddressPanel;
    private JTimingPanel timingPanel;
    private JStringComboBox synchronousBox;
    private JStringComboBox acknowledgeBox;
    private JStringComboBox applicationAck;
    private JStringComboBox signalEndOfConnection;
    private JStringComboBox ackOutboundSerializationMode;

    private JInfoDetailSettingColl inboundTask;
    private JInfoDetailSettingColl outboundTask;

    private Box successfullBox;
    private JButton successfullDetail;
    private JTextField successfullAck;
    private JTextField successfullMessage;
    /**
     * Holds the full success acknowledgement text from readChannelState until writeChannelState
     * stores it. Only the dialog in editText replaces it.
     */
    private String successfullPattern;

    private Box errorBox;
    private JButton errorDetail;
    private JTextField errorAck;
    private JTextField errorMessage;
    private String errorPattern;

    private Box rejectedBox;
    private JButton rejectDetail;
    private JTextField rejectedAck;
    private JTextField rejecteMessage;
    private String rejectedPattern;

    private JEncodingBox encodingBox;
    private Box mllpConfigBox;
    private JCheckBox allowJunkBytesBox;
    private JButton btConfigMllpReader;
    private JButton btConfigMllpWriter;
    
    /**
     * Starts as a fresh object so the frame buttons work before any config is read;
     * readChannelState then replaces it with the config's object. The button listeners never
     * reassign this field, so only changes the dialog makes to the object it is passed reach
     * writeChannelState.
     */
    private MLLPFrameCharacters mllpInChars = new MLLPFrameCharacters();
    private MLLPFrameCharacters mllpOutChars = new MLLPFrameCharacters();

    @Override
    protected void layoutComponents() {
        // The base layout comes first; the calls below then add this channel's components in the
        // order written.
        super.layoutComponents();
        appendComponent(LocalizedStringRepository.get("description.mode"), synchronousBox);
        appendComponent(LocalizedStringRepository.get("description.llp_handshake_(ack)"), acknowledgeBox);
        appendComponent(LocalizedStringRepository.get("description.mllp-framecharacters"), mllpConfigBox);
        appendComponent(LocalizedStringRepository.get("description.connection_test"), signalEndOfConnection);
        appendComponent(addressLabel, networkAddressPanel);

        appendComponent(LocalizedStringRepository.get("description.synchronous_timeout"), timingPanel);

        // Each detail collection gets a callback bound to its own serializer component before that
        // component is appended to it.
        inboundTask.setCallback(new JInfoDetailSerializerCompConfig(inboundConfigComponent));
        inboundTask.setDescription(LocalizedStringRepository.get("description.define_all_steps_for_parsing_ingoing_messages"));

        appendSeparator("Message handling");
        inboundTask.append(inboundConfigComponent);

        outboundTask.setCallback(new JInfoDetailSerializerCompConfig(outboundConfigComponent));
        outboundTask.setDescription(LocalizedStringRepository.get("description.define_all_steps_for_writing_a_message"));
        outboundTask.append(outboundConfigComponent);

        appendComponent(LocalizedStringRepository.get("description.inbound_processing"), inboundTask);
        appendComponent(LocalizedStringRepository.get("description.outbound_processing"), outboundTask);

        appendSeparator(LocalizedStringRepository.get("description.hl7_acknowledgement"));
        appendComponent(LocalizedStringRepository.get("description.acknowledgement"), applicationAck);
        appendComponent(LocalizedStringRepository.get("description.encoding"), encodingBox);
        appendComponent(LocalizedStringRepository.get("description.success"), successfullBox);
        appendComponent(LocalizedStringRepository.get("description.error"), errorBox);
        appendComponent(LocalizedStringRepository.get("description.rejected"), rejectedBox);
        // The stream steps take an empty label so they sit under this box; the listener in
        // createComponents enables them only for user-defined serialization.
        appendComponent("Ack-Serialization: ", ackOutboundSerializationMode);
        appendComponent("", streamStepConfigComponent);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        addressLabel = new JLabel();
        networkAddressPanel = new NetworkAddressPanel(addressLabel);
        synchronousBox = new JStringComboBox(new String[]{MODE_ASYNCHRONOUS, MODE_SYNCHRONOUS});
        // AsynchronousMode=0 ; SynchronousMode=1
        acknowledgeBox = new JStringComboBox(new String[]{MODE_NO_ACKNOWLEDGE, MODE_AUTO_ACKNOWLEDGE});
        // NoAckMode=0 ; AutoAckMode=1
        applicationAck = new JStringComboBox(new String[]{MODE_NO_APP_ACKNOWLEDGE, MODE_AUTO_APP_ACKNOWLEDGE});
        // NoAckx =0 ; AutoAckx=1

        signalEndOfConnection = new JStringComboBox(new String[]{MODE_RAISE_ON_ERROR, MODE_RAISE_ALWAYS});
        // RaiseOnError =0 ; RaiseAlways=1

        ackOutboundSerializationMode = new JStringComboBox(new String[]{ERR_MODE_DEFAULT, ERR_MODE_OVERWRITE});
        // DefaultSerialization =0 ; UserDefinedSerialization=1
        
        btConfigMllpReader = new JButton(LocalizedStringRepository.get("description.inbound-handling"));
        allowJunkBytesBox = new JCheckBox(LocalizedStringRepository.get("description.allow_junk_bytes"));
        btConfigMllpWriter = new JButton(LocalizedStringRepository.get("description.outbound-handling"));
        
        inboundTask = new JInfoDetailSettingColl();
        outboundTask = new JInfoDetailSettingColl();

        // streamStepConfigComponent is only assigned further down, but this listener reads the
        // field when an action fires, by which time it exists.
        ackOutboundSerializationMode.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                streamStepConfigComponent.setEnabled(ackOutboundSerializationMode.getSelectedIndex() == 1);
            }
        });
        
        btConfigMllpReader.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new dialog is built on each click, and the form is marked modified only when
                // showAsDialog returns true.
                MllpCharacterPanel mllpDialog = new MllpCharacterPanel();
                if (mllpDialog.showAsDialog(mllpInChars)) {
                    setModified(true);
                }
            }
        });
        btConfigMllpWriter.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                MllpCharacterPanel mllpDialog = new MllpCharacterPanel();
                if (mllpDialog.showAsDialog(mllpOutChars)) {
                    setModified(true);
                }
            }
        });
        mllpConfigBox = Box.createHorizontalBox();
        mllpConfigBox.add(btConfigMllpReader);
        mllpConfigBox.add(Box.createHorizontalStrut(4));
        // The junk-bytes checkbox sits between the two frame buttons; writeChannelState turns its
        // state into a byte count.
        mllpConfigBox.add(allowJunkBytesBox);
        mllpConfigBox.add(Box.createHorizontalStrut(10));
        mllpConfigBox.add(btConfigMllpWriter);
        
        // This editor is the item listener for both this box and applicationAck, and
        // itemStateChanged refreshes both dependent states whichever box fired.
        synchronousBox.addItemListener(this);

        successfullBox = Box.createHorizontalBox();
        // The four-column code field is capped at 20 by 40 pixels, so the horizontal box gives the
        // rest of the width to the message field.
        successfullAck = new JTextField(4);
        successfullAck.setMaximumSize(new Dimension(20, 40));
        successfullMessage = new JTextField();
        successfullDetail = new JButton("Edit");
        successfullDetail.setToolTipText(LocalizedStringRepository.get("description.edit_the_hl7-acknowledgement"));
        successfullDetail.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // On cancel, editText returns its argument unchanged, so the stored pattern stays
                // as it was.
                successfullPattern = editText(successfullPattern);
            }
        });
        successfullBox.add(successfullAck);
        successfullBox.add(Box.createHorizontalStrut(10));
        successfullBox.add(successfullMessage);
        successfullBox.add(Box.createHorizontalStrut(10));
        successfullBox.add(successfullDetail);

        errorBox = Box.createHorizontalBox();
        errorAck = new JTextField(4);
        errorAck.setMaximumSize(new Dimension(20, 40));
        errorMessage = new JTextField();
        errorDetail = new JButton("...");
        errorDetail.setToolTipText(LocalizedStringRepository.get("description.edit_the_hl7-acknowledgement"));
        errorDetail.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                errorPattern = MLLPEditorInbound.this.editText(errorPattern);
            }
        });
        errorBox.add(errorAck);
        errorBox.add(Box.createHorizontalStrut(10));
        errorBox.add(errorMessage);
        errorBox.add(Box.createHorizontalStrut(10));
        errorBox.add(errorDetail);

        rejectedBox = Box.createHorizontalBox();
        rejectedAck = new JTextField(4);
        rejectedAck.setMaximumSize(new Dimension(20, 40));
        rejecteMessage = new JTextField();
        rejectDetail = new JButton("...");
        rejectDetail.setToolTipText(LocalizedStringRepository.get("description.edit_the_hl7-acknowledgement"));
        rejectDetail.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                rejectedPattern = editText(rejectedPattern);
            }
        });
        rejectedBox.add(rejectedAck);
        rejectedBox.add(Box.createHorizontalStrut(10));
        rejectedBox.add(rejecteMessage);
        rejectedBox.add(Box.createHorizontalStrut(10));
        rejectedBox.add(rejectDetail);

        encodingBox = new JEncodingBox();
        inboundConfigComponent = new SerializerConfigComponent2(SerializerMode.INGOING, null);
        outboundConfigComponent = new SerializerConfigComponent2(SerializerMode.OUTGOING, null);

        streamStepConfigComponent = new StreamStepComponent(SerializerMode.OUTGOING, this);
        timingPanel = new JTimingPanel();
        // Registered last, once every field that setAcknowledgementMode touches exists.
        applicationAck.addItemListener(this);
    }

    /**
     * Treats text as an HL7 message only when it begins with MSH. A null argument throws
     * NullPointerException, so the pattern fields must be non-null before an edit button is
     * pressed.
     */
    private boolean isHL7Ack(String str) {
        if (str.startsWith("MSH")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows a pattern in a modal text area and returns the edited or unchanged text. Only text
     * starting with MSH is loaded, with its carriage-return segment separators turned into
     * newlines. For example, "MSH|x\rMSA|AA" appears as two lines. Any other text leaves the area
     * empty, and on OK it is replaced by what the user typed.
     */
    public String editText(String text) {
        JTextArea ta = new JTextArea(20, 80);
        if (isHL7Ack(text)) {
            ta.setText(text.replace('\r', '\n'));
        }
        JOptionPane optPane = new JOptionPane(new JScrollPane(ta), JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);

        final JDialog dia = optPane.createDialog(getSettingsPanel(), LocalizedStringRepository.get("description.edit_the_hl7-acknowledgement"));

        optPane.setBorder(new EmptyBorder(new Insets(0, 0, 10, 0)));
        // Because the dialog is modal, setVisible blocks until it closes, so getValue below reads
        // the user's choice.
        dia.setModal(true);
        dia.setResizable(true);
        dia.setLocationRelativeTo(getSettingsPanel());
        dia.setVisible(true);
        Object result = optPane.getValue();
        // OK_OPTION is the Integer 0. Cancel gives 1, and closing the window gives a non-Integer
        // value, so both keep the original text and leave the modified flag alone.
        if (result instanceof Integer && ((Integer) result).intValue() == 0) {
            setModified(true);
            text = ta.getText();
            if (isHL7Ack(text)) {
                // Turns the typed newlines back into the carriage returns that separate HL7
                // segments, undoing the conversion made for display.
                text = text.replace('\n', '\r');
            }
        }
        return text;
    }


    @Override
    protected void readChannelState(boolean onInit) {
        super.readChannelState(onInit);
        // The cast requires this editor to be bound to an MLLPConfigInbound channel.
        MLLPConfigInbound config = (MLLPConfigInbound) channel;
        // The panel runs in server mode when the config does not open the connection itself.
        networkAddressPanel.initialize(scenario, !config.isInitConnection(), config.getTcpEndPoint());
        synchronousBox.selectByBoolean(config.isSynchronous());
        acknowledgeBox.selectByBoolean(config.isNeedAcknowldegement());
        signalEndOfConnection.selectByBoolean(config.isSignalEndOfConnection());
        mllpInChars = config.getInboundFrameChars();
        int maxNumberOfJunkBytes = config.getMaxNumberOfJunkBytes();
        // The stored count appears only as a checkbox, and any positive value ticks it. On save,
        // writeChannelState writes 10 when it is ticked, so a stored 3 becomes 10 after a save.
        allowJunkBytesBox.setSelected(maxNumberOfJunkBytes > 0);
        mllpOutChars = config.getOutboundFrameChars();
        
        ackOutboundSerializationMode.selectByBoolean(config.isOverwriteOutboundSteps());

        // The components get the scenario before their configs are set below.
        inboundConfigComponent.initialize(scenario);
        outboundConfigComponent.initialize(scenario);
        streamStepConfigComponent.initialize(scenario);

        // Ack serialization steps come from their own list in the config, separate from the
        // general outbound steps set just after.
        streamStepConfigComponent.setConfig(((MLLPConfigInbound) channel).getAckOutboundSteps());
        inboundConfigComponent.setConfig(config.getSerializationConfig(SerializerMode.INGOING),
                config.getStreamSteps(SerializerMode.INGOING));
        outboundConfigComponent.setConfig(config.getSerializationConfig(SerializerMode.OUTGOING),
                config.getStreamSteps(SerializerMode.OUTGOING));
        timingPanel.setDuration(config.getTimeout(), 30);
        successfullPattern = config.getSuccessAckPattern();
        errorPattern = config.getErrorAckPattern();
        rejectedPattern = config.getRejectAckPattern();
        encodingBox.setSelectedItem(config.getEncoding());
        applicationAck.selectByBoolean(config.isAppAcknowledge());
        // Selecting index 0, as the boxes start, fires no item event, so the fields follow here.
        setAcknowledgementMode();
        // Like the acknowledgement fields, the timeout panel does not get the item event when the
        // first entry is selected, so it is enabled here and only for synchronous mode.
        timingPanel.setEnabled(synchronousBox.getBooleanVal());
        successfullAck.setText(config.getSuccessfullAck());
        successfullMessage.setText(config.getSuccessfullMessage());
        errorAck.setText(config.getErrorAck());
        errorMessage.setText(config.getErrorMessage());
        // The error and reject detail flags live in the buttons' selected state, which
        // writeChannelState reads back.
        errorDetail.setSelected(config.isErrorDetail());
        rejectedAck.setText(config.getRejectedAck());
        rejecteMessage.setText(config.getRejectedMessage());
        rejectDetail.setSelected(config.isRejectDetail());
    }

    @Override
    protected void writeChannelState() throws EpiBaseException {
        super.writeChannelState();
        MLLPConfigInbound config = (MLLPConfigInbound) channel;
        // Inverse of readChannelState: a panel in server mode means the config does not open the
        // connection.
        config.setInitConnection(!networkAddressPanel.isServer());
        config.setTcpEndPoint(networkAddressPanel.getSelectedReference());
        config.setSynchronous(synchronousBox.getBooleanVal());
        config.setTimeout(timingPanel.getDuration());
        config.setNeedAcknowldegement(acknowledgeBox.getBooleanVal());
        config.setSerializationConfig(inboundConfigComponent.getConfig(), SerializerMode.INGOING);
        config.setStreamSteps(inboundConfigComponent.getFilterSteps(), SerializerMode.INGOING);
        config.setSerializationConfig(outboundConfigComponent.getConfig(), SerializerMode.OUTGOING);
        config.setStreamSteps(outboundConfigComponent.getFilterSteps(), SerializerMode.OUTGOING);
        config.setOverwriteOutboundSteps(ackOutboundSerializationMode.getBooleanVal());

        // Saved whether or not user-defined serialization is selected; the mode flag just above
        // records which steps apply.
        config.setAckOutboundSteps(streamStepConfigComponent.getFilterSteps());
        
        config.setInboundFrameChars(mllpInChars);
        // Fixes the limit at 10 junk bytes when allowed and 0 when not, whatever count was read.
        int maxNumberOfJunkBytes = allowJunkBytesBox.isSelected() ? 10 : 0;
        config.setMaxNumberOfJunkBytes(maxNumberOfJunkBytes);
        config.setOutboundFrameChars(mllpOutChars);
        // These come from the fields, not widgets, so a pattern that was never edited is saved
        // exactly as it was read.
        config.setSuccessAckPattern(successfullPattern);
        config.setRejectAckPattern(rejectedPattern);
        config.setErrorAckPattern(errorPattern);
        config.setSignalEndOfConnection(signalEndOfConnection.getBooleanVal());
        config.setAppAcknowledge(applicationAck.getBooleanVal());
        config.setSuccessfullAck(successfullAck.getText());
        config.setSuccessfullMessage(successfullMessage.getText());
        config.setErrorAck(errorAck.getText());
        config.setErrorMessage(errorMessage.getText());
        config.setErrorDetail(errorDetail.isSelected());
        config.setRejectedAck(rejectedAck.getText());
        config.setRejectedMessage(rejecteMessage.getText());
        config.setRejectDetail(rejectDetail.isSelected());
        // The encoding box's selected item is cast to String, so its entries must be strings.
        String encodingString = (String) encodingBox.getSelectedItem();
        config.setEncoding(encodingString);
    }

  

    /**
     * Every acknowledgement text field, detail button and the encoding box are editable only while
     * application acknowledgement is enabled (index 1). Otherwise they are shown read-only with
     * their stored values kept.
     */
    public void setAcknowledgementMode() {
        boolean mode = applicationAck.getBooleanVal();
        successfullAck.setEditable(mode);
        successfullMessage.setEditable(mode);
        errorAck.setEditable(mode);
        errorMessage.setEditable(mode);
        rejectedAck.setEditable(mode);
        rejecteMessage.setEditable(mode);
        successfullDetail.setEnabled(mode);
        rejectDetail.setEnabled(mode);
        errorDetail.setEnabled(mode);
        encodingBox.setEnabled(mode);
    }

    

    @Override
    public void itemStateChanged(ItemEvent ie) {
        // A selection change fires DESELECTED for the old item and then SELECTED for the new one.
        // Returning on DESELECTED makes the refresh run once, after the new value is in place.
        if (ie.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }
        setAcknowledgementMode();
        timingPanel.setEnabled(synchronousBox.getBooleanVal());
    }

    @Override
    public void stateChanged(ChangeEvent ce) {
        // Any change event from a component that has this editor as its change listener marks the
        // form modified, with no check on what changed.
        setModified(true);
    }

}
