/*
 * Cancels the registration worker with cancel(true) when the cancel Comet command arrives, then
 * marks processing as stopped, clears results and resets the comet cancel request flag.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.AppPreferences;

class CancelCometListener implements ActionListener {

	final AstroPixelProcessor pixelProcessor;

	CancelCometListener(AstroPixelProcessor parent) { pixelProcessor = parent; }

	public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand().equals("cancel Comet")) {
			AppPreferences.registrationPanel.registrationWorker.cancel(true);
			AppPreferences.processingRunning = false;
			AppPreferences.clearResults();
			AppPreferences.cometCancelRequested =false;
		}
	}

}
