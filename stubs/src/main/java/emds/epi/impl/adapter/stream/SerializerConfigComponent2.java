// Stand-in for the host's serializer editor: the HL7 text encoding and the stream steps of one direction.
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.util.swing.JEncodingBox;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;

/**
 * Edits a serialization config and its steps.
 */
public class SerializerConfigComponent2 extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JEncodingBox encoding = new JEncodingBox();
	private final StreamStepComponent steps;

	public SerializerConfigComponent2(SerializerMode mode, Object listener) {
		super(new BorderLayout(4, 4));
		this.steps = new StreamStepComponent(mode, null);
		add(this.encoding, BorderLayout.NORTH);
		add(this.steps, BorderLayout.CENTER);
	}

	public void initialize(ProcessScenario scenario) {
		this.steps.initialize(scenario);
	}

	public void setConfig(MessageSerializationConfig config, List<StreamStepConfig> filterSteps) {
		this.encoding.setSelectedItem(config == null ? "UTF-8" : config.getEncoding());
		this.steps.setConfig(filterSteps);
	}

	public MessageSerializationConfig getConfig() {
		return new MessageSerializationConfig((String) this.encoding.getSelectedItem());
	}

	public List<StreamStepConfig> getFilterSteps() {
		return this.steps.getFilterSteps();
	}
}
