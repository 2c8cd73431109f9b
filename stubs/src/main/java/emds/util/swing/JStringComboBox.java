// Stand-in for the host's string combo box: a choice of texts that also stands for a boolean.
package emds.util.swing;

import javax.swing.JComboBox;

/**
 * A combo box of texts; as a boolean, index 0 is false and index 1 is true.
 */
public class JStringComboBox extends JComboBox<String> {

	private static final long serialVersionUID = 1L;

	public JStringComboBox(String[] items) {
		super(items);
	}

	public void selectByBoolean(boolean value) {
		setSelectedIndex(value ? 1 : 0);
	}

	public boolean getBooleanVal() {
		return getSelectedIndex() == 1;
	}
}
