// Stand-in for the host's stream step editor: the names of a chain's steps, one a line.
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.SerializerMode;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Edits a list of stream steps as lines of step names; each edit is told to the change listener.
 */
public class StreamStepComponent extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JTextArea steps = new JTextArea(3, 30);

	public StreamStepComponent(SerializerMode mode, final ChangeListener listener) {
		super(new BorderLayout());
		add(new JScrollPane(this.steps), BorderLayout.CENTER);
		this.steps.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				changed();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changed();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				changed();
			}

			private void changed() {
				if (listener != null) {
					listener.stateChanged(new ChangeEvent(StreamStepComponent.this));
				}
			}
		});
	}

	public void initialize(ProcessScenario scenario) {
	}

	public void setConfig(List<StreamStepConfig> config) {
		StringBuilder text = new StringBuilder();
		if (config != null) {
			for (StreamStepConfig step : config) {
				text.append(step.getName()).append('\n');
			}
		}
		this.steps.setText(text.toString());
	}

	public List<StreamStepConfig> getFilterSteps() {
		List<StreamStepConfig> result = new ArrayList<StreamStepConfig>();
		for (String line : this.steps.getText().split("\n")) {
			if (!line.trim().isEmpty()) {
				result.add(new StreamStepConfig(line.trim()));
			}
		}
		return result;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		this.steps.setEnabled(enabled);
	}
}
