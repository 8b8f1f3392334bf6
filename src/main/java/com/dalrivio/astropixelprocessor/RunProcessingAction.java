/*
 * Starts a processing run: prepareRun is called first, then a new ProcessingTask is registered as
 * its own property change listener and submitted to AppPreferences.executor instead of running on
 * the caller's thread.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.AppPreferences;
import unnamed.ProcessingTask;

class  RunProcessingAction implements ActionListener  {

	final AstroPixelProcessor parent;
	
	RunProcessingAction(AstroPixelProcessor parent) {
		this.parent = parent;
	}
	
	@Override
	public void actionPerformed(final ActionEvent e) {
		AstroPixelProcessor.prepareRun();
		final ProcessingTask task = new ProcessingTask(false, null, null, false, false, false, false, null, null, false);
		task.addPropertyChangeListener(task);
		AppPreferences.executor.submit(task);
	}
	
}
