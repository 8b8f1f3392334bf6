/*
 * Rebuilds the console when output is switched on: closes the existing panel and disposes its
 * frame, removes tab index 2 if exactly three tabs exist, and creates an empty ConsolePanel using
 * the current consoleSeparate.
 */
package com.dalrivio.astropixelprocessor;

import javax.swing.JFrame;

class ConsoleRecreateTask implements Runnable {

	final ConfigurationDialogAction parent;

	ConsoleRecreateTask(final ConfigurationDialogAction parent) {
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
		AstroPixelProcessor.consolePanel = new ConsolePanel(AstroPixelProcessor.consoleMaxLines, AstroPixelProcessor.consoleSeparate, null, false);
	}
	
}
