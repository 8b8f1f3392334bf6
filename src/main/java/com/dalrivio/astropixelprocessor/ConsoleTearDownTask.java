/*
 * Queued when console output stays off but its window mode changed: closes any panel, disposes its
 * frame and drops tab index 2 when three tabs exist, creating nothing.
 */
package com.dalrivio.astropixelprocessor;

import javax.swing.JFrame;

class ConsoleTearDownTask implements Runnable {

	final ConfigurationDialogAction parent;

	ConsoleTearDownTask(final ConfigurationDialogAction parent) {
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
