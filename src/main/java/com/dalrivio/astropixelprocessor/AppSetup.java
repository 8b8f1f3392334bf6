package com.dalrivio.astropixelprocessor;

import javax.swing.ToolTipManager;

/**
 * Completes the setup of the main window: the first console, the stored tool tip and window
 * settings, and the working directory.
 */
class AppSetup {

	static void complete() {
		AstroPixelProcessor.consolePanel = new ConsolePanel(AstroPixelProcessor.consoleMaxLines,
				AstroPixelProcessor.consoleSeparate, null, false);
		ToolTipManager.sharedInstance().setEnabled(AstroPixelProcessor.toolTipsEnabled);
		SystemSetup.applyLayout(AstroPixelProcessor.frameListSeparate, AstroPixelProcessor.imageViewerSeparate, false, false);
		SystemSetup.refreshWorkingDirectory();
	}
}
