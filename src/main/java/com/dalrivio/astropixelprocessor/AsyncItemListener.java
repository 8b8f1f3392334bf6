/*
 * A new ItemStateWorker is built for every item state change and started with execute; the
 * listener does nothing else with the event.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import unnamed.ItemStateWorker;

class AsyncItemListener implements ItemListener {

	final AstroPixelProcessor pixelProcessor;

	AsyncItemListener(AstroPixelProcessor parent) { pixelProcessor = parent; }

	public void itemStateChanged(ItemEvent e) {
		ItemStateWorker asyncTask = new ItemStateWorker(e);
		asyncTask.execute();
	}

}
