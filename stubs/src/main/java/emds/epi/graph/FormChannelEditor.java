// Stand-in for the host designer's channel editor: a form whose base part edits the channel name.
package emds.epi.graph;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Editor of a channel as a form of labelled rows. openEditor creates and lays out the components,
 * then reads the channel's state into them; writeChannelState writes them back.
 */
public abstract class FormChannelEditor {

	protected Channel channel;
	protected ProcessScenario scenario;

	private final JPanel settingsPanel = new JPanel();
	private DefaultFormBuilder builder;
	private JTextField nameField;
	private boolean modified;

	/**
	 * Opens the editor on a channel of a scenario.
	 */
	public void openEditor(ProcessScenario processScenario, Channel editedChannel) {
		this.scenario = processScenario;
		this.channel = editedChannel;
		createComponents();
		layoutComponents();
		readChannelState(true);
		setModified(false);
	}

	protected void createComponents() {
		this.nameField = new JTextField(20);
	}

	protected void layoutComponents() {
		this.builder = new DefaultFormBuilder(new FormLayout("right:pref, 4dlu, fill:pref:grow", ""), this.settingsPanel);
		this.builder.setDefaultDialogBorder();
		appendComponent("Name", this.nameField);
	}

	protected void readChannelState(boolean onInit) {
		this.nameField.setText(this.channel.getName());
	}

	protected void writeChannelState() throws EpiBaseException {
		this.channel.setName(this.nameField.getText());
	}

	public void appendComponent(String label, Component component) {
		this.builder.append(label, component);
	}

	public void appendComponent(JLabel label, Component component) {
		this.builder.append(label, component);
	}

	public void appendSeparator(String text) {
		this.builder.appendSeparator(text);
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public JPanel getSettingsPanel() {
		return this.settingsPanel;
	}

	/**
	 * Saves the components' values into the channel.
	 */
	public void save() throws EpiBaseException {
		writeChannelState();
		setModified(false);
	}
}
