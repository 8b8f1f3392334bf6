/*
 * Moves an enabled console between its own window and a main-window tab, rebuilding the panel with
 * the current consoleSeparate and the text of the old panel.
 */
package com.dalrivio.astropixelprocessor;

import javax.swing.JFrame;

class ReopenConsoleTask implements Runnable {

	final ConfigurationDialogAction parent;

	ReopenConsoleTask(final ConfigurationDialogAction parent) {
		this.parent = parent;
	}

	@Override
	public void run() {
		// Stays null when no panel exists, so the new console then starts empty.
		String consoleText = null;
		// The text must be read before close, while the old panel still holds it.
		if (AstroPixelProcessor.consolePanel != null) {
			consoleText = AstroPixelProcessor.consolePanel.getConsoleText();
			AstroPixelProcessor.consolePanel.close();
		}
		JFrame consoleFrame = AstroPixelProcessor.consolePanel != null ? AstroPixelProcessor.consolePanel.getFrame() : null;
		if (consoleFrame != null)
			consoleFrame.dispose();
		if (AstroPixelProcessor.mainTabs.getTabCount() == 3)
			AstroPixelProcessor.mainTabs.removeTabAt(2);
		AstroPixelProcessor.consolePanel = new ConsolePanel(AstroPixelProcessor.consoleMaxLines, AstroPixelProcessor.consoleSeparate, consoleText, false);
	}
	
}
