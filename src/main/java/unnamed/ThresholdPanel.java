package unnamed;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * The low, mid and high thresholds of the registered lights, in thousandths.
 */
public class ThresholdPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	public final JSlider lowSlider = new JSlider(0, 1000, 1000);
	public final JSlider midSlider = new JSlider(0, 1000, 1000);
	public final JSlider highSlider = new JSlider(0, 1000, 1000);

	public ThresholdPanel() {
		add(new JLabel("thresholds low / mid / high"));
		add(lowSlider);
		add(midSlider);
		add(highSlider);
	}
}
