// Stand-in for the host's encoding box: a choice of the character sets of this Java runtime.
package emds.util.swing;

import java.nio.charset.Charset;

import javax.swing.JComboBox;

/**
 * A combo box of character-set names.
 */
public class JEncodingBox extends JComboBox<String> {

	private static final long serialVersionUID = 1L;

	public JEncodingBox() {
		super(Charset.availableCharsets().keySet().toArray(new String[0]));
		setSelectedItem("UTF-8");
	}
}
