// Stand-in for the host's detail setting panel: a description over the components that hold the settings.
package emds.util.swing;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A described group of setting components.
 */
public class JInfoDetailSettingColl extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel description = new JLabel();
	private JInfoDetailSerializerCompConfig callback;

	public JInfoDetailSettingColl() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(this.description);
	}

	public void setCallback(JInfoDetailSerializerCompConfig callback) {
		this.callback = callback;
	}

	public void setDescription(String text) {
		this.description.setText(text);
		setToolTipText(this.callback == null ? text : text + " - " + this.callback.getSummary());
	}

	public void append(Component component) {
		add(component);
	}
}
