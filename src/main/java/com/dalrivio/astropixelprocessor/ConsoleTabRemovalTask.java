/*
 * Queued when console output is switched off: closes the current panel, disposes its frame if any,
 * and removes tab index 2 only when exactly three main tabs exist.
 */
package com.dalrivio.astropixelprocessor;

import javax.swing.JFrame;

class ConsoleTabRemovalTask implements Runnable {

	final ConfigurationDialogAction parent;

	ConsoleTabRemovalTask(final ConfigurationDialogAction parent) {
		this.parent = parent;
	}

	@Override
	public void run() {
		if (AstroPixelProcessor.consolePanel != null)
			AstroPixelProcessor.consolePanel.close();
		JFrame consoleFrame = AstroPixelProcessor.consolePanel != null ? AstroPixelProcessor.consolePanel.getFrame() : null;
		if (consoleFrame != null)
			consoleFrame.dispose();
		if (AstroPixelProcessor.mainTabs.getTabCount() == 3)
			AstroPixelProcessor.mainTabs.removeTabAt(2);
	}

}
