/*
 * Restarts processing. prepareReprocess runs first on the calling thread, then a ProcessingTask
 * built with only false and null arguments is queued on the shared executor, so the task is queued
 * only after preparation returns.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.AppPreferences;
import unnamed.ProcessingTask;

class ReprocessListener implements ActionListener {

	final AstroPixelProcessor pixelProcessor;

	ReprocessListener(AstroPixelProcessor parent) { pixelProcessor = parent; }

	public void actionPerformed(ActionEvent e) {
		AstroPixelProcessor.prepareReprocess();

		// start processing again
		ProcessingTask task = new ProcessingTask(false, null, null, false, false, false, false, null, null, false);
		task.addPropertyChangeListener(task);
		AppPreferences.executor.submit(task);
	}

}
