package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * A small undecorated window with a message, shown over the main window while a long task runs.
 */
public class BusyIndicatorWindow {

	/**
	 * Shows the message centred on the main window. Must run on the event dispatch thread.
	 *
	 * @return the window, for close
	 */
	public static Window show(String message) {
		JWindow window = new JWindow(AstroPixelProcessor.mainFrame);
		JLabel label = new JLabel(message);
		label.setFont(AstroPixelProcessor.textAreaFont);
		label.setForeground(new Color(204, 255, 255));
		label.setBackground(Color.DARK_GRAY);
		label.setOpaque(true);
		label.setBorder(BorderFactory.createEmptyBorder(20, 30, 20, 30));
		window.getContentPane().add(label, BorderLayout.CENTER);
		window.pack();
		window.setLocationRelativeTo(AstroPixelProcessor.mainFrame);
		window.setVisible(true);
		return window;
	}

	/**
	 * Closes a window made by show; null is ignored.
	 */
	public static void close(Window window) {
		if (window != null) {
			window.dispose();
		}
	}
}
