// Stand-in for the host's timing panel: a field for a duration in seconds.
package emds.util;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Edits a duration in whole seconds.
 */
public class JTimingPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JSpinner seconds = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));

	public JTimingPanel() {
		super(new FlowLayout(FlowLayout.LEFT, 4, 0));
		add(this.seconds);
		add(new JLabel("s"));
	}

	/**
	 * Shows the duration, or the default seconds when there is none.
	 */
	public void setDuration(Duration duration, int defaultSeconds) {
		this.seconds.setValue(duration == null ? defaultSeconds : (int) (duration.getMillis() / 1000));
	}

	public Duration getDuration() {
		return new Duration(((Integer) this.seconds.getValue()).longValue() * 1000);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		this.seconds.setEnabled(enabled);
	}
}
