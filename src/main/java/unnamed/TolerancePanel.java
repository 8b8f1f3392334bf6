/*
 * Holds three spinners for the x, y and rotation tolerances, each starting at 50 and stepping by 1
 * within 0 to 1000, read by callers through the public fields.
 */
package unnamed;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The registration tolerances in x, y and rotation, in thousandths.
 */
public class TolerancePanel extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Model arguments are value 50, minimum 0, maximum 1000 and step 1.
	 */
	public final JSpinner xSpinner = new JSpinner(new SpinnerNumberModel(50, 0, 1000, 1));
	public final JSpinner ySpinner = new JSpinner(new SpinnerNumberModel(50, 0, 1000, 1));
	public final JSpinner rotationSpinner = new JSpinner(new SpinnerNumberModel(50, 0, 1000, 1));

	public TolerancePanel() {
		add(new JLabel("tolerance x / y / rotation"));
		add(xSpinner);
		add(ySpinner);
		add(rotationSpinner);
	}
}
