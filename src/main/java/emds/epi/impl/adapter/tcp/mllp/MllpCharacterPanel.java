/*
 * Edits the MLLP frame characters, meaning the start-of-block byte, the end-of-block byte sequence
 * and the ACK and NAK bytes, as hexadecimal text in a form. showAsDialog copies the given
 * MLLPFrameCharacters into the fields through initialize and blocks on a modal dialog. Only when
 * OK passed isDataValid does it write the parsed values back into the same object through store. A
 * single byte is shown as "0x" plus two uppercase digits, and the end-of-block as such tokens
 * separated by spaces; the static helpers convert between this text and int or byte[] values.
 */
package emds.epi.impl.adapter.tcp.mllp;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.util.LocalizedStringRepository;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.JXHeader;

import soffico.ui.editorbase.Editor;

public class MllpCharacterPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private JTextField startOfBlock;
	private JTextField endOfBlockField;
	private JTextField acknowledge;
	private JTextField negativeAcknowledge;

	private JTextField messageTextField;
	private JButton reInit;

	private JXHeader header;
	private JDialog container;
	/**
	 * Set by the OK and Cancel handlers and read by showAsDialog after the modal dialog closes.
	 */
	private boolean isValid;

	private FormLayout layout;
	private DefaultFormBuilder builder;

	public MllpCharacterPanel() {
		layout = new FormLayout("left:pref, 4dlu, left:pref:grow", "");
		// The components must exist before layoutComponents appends them to the builder, and the
		// builder needs the layout first.
		createComponents();
		this.builder = new DefaultFormBuilder(layout, this);
		builder.setDefaultDialogBorder();
		layoutComponents();
	}

	public void createComponents() {

		this.header = new JXHeader();
		header.setDescription(LocalizedStringRepository.get("description.enter_the_block_characters_of_the_mllp_protocol._please_use_hexadecimal_notation."));
		header.setOpaque(true);

		this.reInit = new JButton(LocalizedStringRepository.get("description.use_standard"));

		this.startOfBlock = new JTextField(4);
		// Wider than the single-byte fields because the end-of-block holds a byte list; two bytes
		// such as "0x0A 0x0B" take nine characters.
		this.endOfBlockField = new JTextField(9);
		this.acknowledge = new JTextField(4);
		this.negativeAcknowledge = new JTextField(4);

		messageTextField = new JTextField(20);
		messageTextField.setEditable(false);
		this.reInit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Refills the fields from a freshly constructed MLLPFrameCharacters; nothing is
				// stored until OK.
				initialize(new MLLPFrameCharacters());
			}
		});

	}

	public void setContainer(JDialog instance) {
		this.container = instance;
	}

	public void layoutComponents() {
		this.builder.append(LocalizedStringRepository.get("description.start_of_block"), this.startOfBlock);
		this.builder.append(LocalizedStringRepository.get("description.end_of_block"), this.endOfBlockField);
		this.builder.append(LocalizedStringRepository.get("description.acknowledgement_char"), this.acknowledge);
		this.builder.append(LocalizedStringRepository.get("description.negative_acknowledgement_char"), this.negativeAcknowledge);
		this.builder.append(this.reInit, 3);
		this.builder.append(messageTextField, 3);
	}

	public boolean showAsDialog(MLLPFrameCharacters frameChars) {
		// A new dialog is built on every call, and the header and this panel are added into it.
		this.container = new JDialog(Editor.getMainFrame(), LocalizedStringRepository.get("description.edit_mllp_characters"), false);
		// only an OK in this showing counts, not one of an earlier showing
		isValid = false;
		initialize(frameChars);

		container.setLayout(new BorderLayout());
		container.add(this.header, BorderLayout.NORTH);
		container.add(this, BorderLayout.CENTER);
		container.add(creatButtonBox(), BorderLayout.SOUTH);
		container.setModal(true);
		container.pack();
		container.setResizable(true);
		container.setLocationRelativeTo(Editor.getMainFrame());
		Dimension dim = container.getSize();
		container.setSize(new Dimension(dim.width + 10, dim.height + 20));
		// The dialog is modal, so this call blocks until OK or Cancel disposes it; only then is
		// isValid read.
		container.setVisible(true);

		if (isValid)
			store(frameChars);

		return isValid;
	}

	/**
	 * Accepts a lowercase "0x" followed by at least one hex digit in either case, e.g. "0x0B" or
	 * "0xb"; "0X0B", "0x" and an empty string fail, and the number of digits is not limited.
	 */
	private static boolean isValidByte(String str) {
		if (str.length() <= 2)
			return false;

		if (!str.startsWith("0x")) {
			return false;
		}

		for (int i = 2; i < str.length(); i++) {
			char c = str.charAt(i);
			if (!(c >= '0' && c <= '9') && !(c >= 'a' && c <= 'f') && !(c >= 'A' && c <= 'F')) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Accepts one or more tokens, each made of "0x" and one or two hex digits, without regard to
	 * case because the string is lowercased first. Spaces may follow each digit, and tokens may
	 * also touch, as in "0x0a0x0b". An empty string gives false because no byte was counted.
	 */
	public static boolean isValidBytes(String str) {
		str = str.toLowerCase();
		
		int numBytes = 0;
		while ( !str.isEmpty() ) {
			// Three digits fail here: after "0x0ab" has used two digits, the remaining "b" is too
			// short for another token.
			if ( str.length() <= 2)
				return false;

			if ( !str.startsWith("0x") ) {
				return false;
			}
			
			str = str.substring(2);
			
			char c = str.charAt(0);
			if (!(c >= '0' && c <= '9') && !(c >= 'a' && c <= 'f') )
				return false;
			
			str = str.substring(1).trim();
			
			// The second hex digit is optional; a following "0x" starts the next token instead.
			if ( !str.isEmpty() && !str.startsWith("0x") ) {
				c = str.charAt(0);
				if (!(c >= '0' && c <= '9') && !(c >= 'a' && c <= 'f') )
					return false;

				str = str.substring(1).trim();
			}
			
			numBytes++;
		}
		
		return numBytes>0;
	}

	/**
	 * Checks the fields in screen order and stops at the first invalid one, showing its message;
	 * success clears the message.
	 */
	private boolean isDataValid() {
		if (!isValidByte(this.startOfBlock.getText())) {
			messageTextField.setText(LocalizedStringRepository.get("exception.start_of_block_char_is_invalid"));
			return false;
		}
		
		String endOfBlockStr = this.endOfBlockField.getText();
		if ( !isValidBytes(endOfBlockStr) ) {
			messageTextField.setText(LocalizedStringRepository.get("exception.end_of_block_is_invalid"));
			return false;
		}
			
		if (!isValidByte(this.acknowledge.getText())) {
			messageTextField.setText(LocalizedStringRepository.get("exception.acknowledgment_char_is_invalid"));
			return false;
		}
		
		if (!isValidByte(this.negativeAcknowledge.getText())) {
			messageTextField.setText(LocalizedStringRepository.get("exception.negative_acknowledgment_char_is_invalid"));
			return false;
		}
		
		messageTextField.setText("");

		return true;
	}

	private Component creatButtonBox() {

		final JButton okButton = new JButton(LocalizedStringRepository.get("container.ok"));
		final JButton cancelButton = new JButton(LocalizedStringRepository.get("container.cancel"));
		Box buttonBox = Box.createHorizontalBox();
		buttonBox.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(okButton);
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(cancelButton);
		buttonBox.add(Box.createHorizontalGlue());

		okButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				// Reset first so that a failed validation leaves isValid false, while the dialog
				// stays open showing the error message.
				isValid = false;
				if (isDataValid()) {
					isValid = true;
					if (MllpCharacterPanel.this.container != null)
						MllpCharacterPanel.this.container.dispose();
				}
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				isValid = false;
				MllpCharacterPanel.this.container.dispose();
			}
		});

		return buttonBox;
	}

	/**
	 * Strips an optional prefix in either case and parses the rest as hex; no range check is made.
	 */
	private static int getByteValueFromString(String str) { // 0xFF -> 255
		str = str.toLowerCase();
		if (str.startsWith("0x"))
			str = str.substring(2);
		return Integer.parseInt(str, 16);
	}

	/**
	 * Expects fields that passed isDataValid; otherwise Integer.parseInt throws
	 * NumberFormatException.
	 */
	public void store(MLLPFrameCharacters frameChars) {
		frameChars.setStartOfBlock(getByteValueFromString(startOfBlock.getText()));
		frameChars.setEndOfBlock(parseByteValues(endOfBlockField.getText()));
		frameChars.setAcknowledge(getByteValueFromString(acknowledge.getText()));
		frameChars.setNegAcknowledge(getByteValueFromString(negativeAcknowledge.getText()));
	}

	public void initialize(MLLPFrameCharacters frameChars) {
		this.startOfBlock.setText(formatByteValue(frameChars.getStartOfBlock()));
		this.endOfBlockField.setText(formatByteValues(frameChars.getEndOfBlock()));
		this.acknowledge.setText(formatByteValue(frameChars.getAcknowledge()));
		this.negativeAcknowledge.setText(formatByteValue(frameChars.getNegAcknowledge()));
	}

	/**
	 * Sizes the array by counting "0x" occurrences, then parses the text between each "0x" and the
	 * next, trimmed, as hex and keeps its low 8 bits. Example: "0x0A 0x0B" gives the pieces "0a"
	 * and "0b", i.e. bytes 10 and 11. Parsing starts at index 0, so the string must begin with
	 * "0x", as isValidBytes ensures; text without "0x" gives an empty array.
	 */
	public static byte[] parseByteValues(String repr) {
		repr = repr.toLowerCase();
		
		int numbBytes = 0;
		int index = repr.indexOf("0x");
		while ( index >= 0 ) {
			numbBytes++;
			index = repr.indexOf("0x", index+2);
		}
		
		byte[] bytes = new byte[numbBytes];
		
		int index2;
		index = 0;
		for( int i=0; i < bytes.length; i++ )
		{
			index2 = repr.indexOf("0x", index+2);
			
			String strVal;
			if ( index2<0 ) {
				strVal = repr.substring(index+2);
			}
			else {
				strVal = repr.substring(index+2, index2);
			}
			
			int bval = Integer.parseInt(strVal.trim(), 16);
			bytes[i] = (byte) (bval & 0xFF) ;

			index = index2;			
		}
		
		return bytes;
	}

	public static String formatByteValue(final int byteValue) {
		StringBuilder builder = new StringBuilder(4);
		appendByteValue(builder, byteValue);
		return builder.toString();
	}

	/**
	 * Pads a single hex digit with a leading zero, so 10 becomes "0x0A" and 255 "0xFF".
	 */
	private static void appendByteValue(StringBuilder builder, final int byteValue) {
		builder.append("0x");
		String hexString = Integer.toHexString(byteValue).toUpperCase();
		if (hexString.length() < 2)
			builder.append('0');
		builder.append(hexString);
	}
	
	public static String formatByteValues(byte[] bytes) {
		StringBuilder builder = new StringBuilder(8);
		
		for( int i=0; i < bytes.length; i++ ) {
			// Masking turns signed bytes back into 0 to 255, so (byte) -1 is written as "0xFF"
			// rather than as eight hex digits.
			int byteValue = bytes[i] & 0xFF;
			if ( i>0 )
				builder.append(' ');
			appendByteValue(builder, byteValue);
		}
		
		return builder.toString();
	}

}
