package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Closing the console window stops the console output and disposes the window.
 */
public class ConsoleWindowListener extends WindowAdapter {

	final JFrame frame;

	public ConsoleWindowListener(JFrame frame) {
		this.frame = frame;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		AstroPixelProcessor.consoleCloseRequested = true;
		AstroPixelProcessor.consoleEnabled = false;
		AstroPixelProcessor.consolePanel.close();
	}
}
