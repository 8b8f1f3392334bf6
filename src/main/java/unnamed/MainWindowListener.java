package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javafx.application.Platform;

/**
 * Closing the main window stores the settings and ends the program.
 */
public class MainWindowListener extends WindowAdapter {

	@Override
	public void windowClosing(WindowEvent e) {
		AppPreferences.saveAll();
		Platform.exit();
		System.exit(0);
	}
}
