// Stand-in for the host designer's editor base: gives the designer's main window.
package soffico.ui.editorbase;

import java.awt.Frame;

/**
 * The designer.
 */
public class Editor {

	private static Frame mainFrame;

	/**
	 * @return the host window, null when there is none
	 */
	public static Frame getMainFrame() {
		return mainFrame;
	}

	public static void setMainFrame(Frame frame) {
		mainFrame = frame;
	}
}
