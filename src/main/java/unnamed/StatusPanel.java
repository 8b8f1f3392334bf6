package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The settings of batch rotate/resize: the rotation angle in degrees (clockwise) and the resize
 * factor. Entries are read like those of the ArithmeticPanel: whitespace is dropped and a comma
 * is taken as the decimal point.
 */
class StatusPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JTextField angleField = new JTextField("0", 8);
	private final JTextField scaleField = new JTextField("1", 8);

	StatusPanel() {
		super(new GridLayout(2, 2, 5, 5));
		setBackground(Color.DARK_GRAY);
		add(label("rotate (degrees, clockwise)"));
		add(angleField);
		add(label("resize factor"));
		add(scaleField);
	}

	private static JLabel label(String text) {
		JLabel label = new JLabel(text);
		label.setFont(AstroPixelProcessor.defaultFont);
		label.setForeground(new Color(102, 255, 255));
		return label;
	}

	/**
	 * @return the rotation angle in degrees, NaN when the entry is not a number
	 */
	double getAngle() {
		return parse(angleField.getText());
	}

	/**
	 * @return the resize factor, NaN when the entry is not a positive number
	 */
	double getScale() {
		double scale = parse(scaleField.getText());
		return scale > 0.d ? scale : Double.NaN;
	}

	private static double parse(String text) {
		try {
			double value = Double.parseDouble(text.replaceAll("\\s", "").replaceAll(",", "."));
			return Double.isFinite(value) ? value : Double.NaN;
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

}
