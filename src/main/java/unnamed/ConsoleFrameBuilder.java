/*
 * Builds the console window: the constructor hands the panel's components to a
 * ConsolePanelFactory, and build() lays them out before titling, sizing and centring the frame on
 * the main window.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Lays out the console panel and configures the window that shows the console on its own.
 */
public class ConsoleFrameBuilder {

	final JFrame frame;
	final ConsolePanelFactory layout;

	public ConsoleFrameBuilder(JFrame frame, ConsolePanel panel, JScrollPane scrollPane, JButton saveButton,
			JTextArea textArea, JCheckBox continuousLogCheckBox) {
		this.frame = frame;
		layout = new ConsolePanelFactory(panel, scrollPane, saveButton, textArea, continuousLogCheckBox);
	}

	public JFrame build() {
		layout.create();
		frame.setTitle("CONSOLE OUTPUT");
		frame.setIconImage(AstroPixelProcessor.iconImage);
		// The window's close button leaves the frame open; it neither hides nor disposes it.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.setSize(900, 500);
		frame.setLocationRelativeTo(AstroPixelProcessor.mainFrame);
		return frame;
	}
}
