package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import javax.swing.SwingWorker;

/**
 * The background part of the startup: writes the start lines and the LibRaw log to the console.
 */
public class StartupWorker extends SwingWorker<Void, Void> {

	@Override
	protected Void doInBackground() {
		ConsolePanel.writeLine("STARTUP : application started, using " + AstroPixelProcessor.threadCount + " threads");
		ConsolePanel.writeLine("STARTUP : JavaFX " + (AstroPixelProcessor.javaFxRunning ? "started" : "not started"));
		for (String line : AstroPixelProcessor.libRawLog.split(System.lineSeparator())) {
			ConsolePanel.writeLine(line);
		}
		ConsolePanel.writeLine("STARTUP : LibRaw " + (AstroPixelProcessor.libRawLoaded ? "loaded" : "not loaded"));
		return null;
	}
}
