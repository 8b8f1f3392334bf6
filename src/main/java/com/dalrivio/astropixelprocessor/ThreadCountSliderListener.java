/*
 * Applies the thread-count slider to the shared threadCount value, the threads label, and the core
 * and maximum sizes of nine thread pools. Each change event sets all nine pools to exactly
 * threadCount threads. The order of the two setter calls keeps each pool's maximum at or above its
 * core size after every call.
 */
package com.dalrivio.astropixelprocessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ThreadCountSliderListener implements ChangeListener {

	final AstroPixelProcessor pixelProcessor;

	ThreadCountSliderListener(AstroPixelProcessor parent) { pixelProcessor = parent; }

	 public void stateChanged(ChangeEvent e) {
	        JSlider slider = (JSlider)e.getSource();
	        // This test is a value or its negation joined with |, so it holds for every event;
	        // updates run while the knob is still being dragged as well as on release.
	        if (!slider.getValueIsAdjusting() | slider.getValueIsAdjusting()) {
	        	AstroPixelProcessor.threadCount = slider.getValue();
	        	// threadLabel is reached through the parent instance while the other fields are
	        	// static; the count is formatted with the shared numberFormat, giving text such as
	        	// "using 8 threads".
	        	pixelProcessor.threadLabel.setText("using " + AstroPixelProcessor.numberFormat.format(AstroPixelProcessor.threadCount) + " threads");

					// Only pool1's current core size decides which branch runs below; that
					// branch's call order is then used for all nine pools.
					int currentCores = AstroPixelProcessor.pool1.getCorePoolSize();
					@SuppressWarnings("unused")
					int currentMax = AstroPixelProcessor.pool1.getMaximumPoolSize();
				 	// need to prevent exception;
				 	// set appropriate size ranges for each pool - always need max >= core;
					// assume that max won't get LESS than core; based on this assumption
					//   the following should be OK;
					if (AstroPixelProcessor.threadCount > currentCores) {
						// Growing: raising the maximum before the core keeps max at or above core
						// after each call. Going from core 4 to 8 threads, each pool gets max 8,
						// then core 8.
						AstroPixelProcessor.pool1.setMaximumPoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool1.setCorePoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool2.setMaximumPoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool2.setCorePoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool3.setMaximumPoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool3.setCorePoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool4.setMaximumPoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool4.setCorePoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool5.setMaximumPoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool5.setCorePoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool6.setMaximumPoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool6.setCorePoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool7.setMaximumPoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool7.setCorePoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool8.setMaximumPoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool8.setCorePoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool9.setMaximumPoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool9.setCorePoolSize(AstroPixelProcessor.threadCount);
					} else {
						// Shrinking or equal: the core is lowered before the maximum for the same
						// reason. Going from core 8 to 2, each pool gets core 2, then max 2; an
						// equal count rewrites the same values.
						AstroPixelProcessor.pool1.setCorePoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool1.setMaximumPoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool2.setCorePoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool2.setMaximumPoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool3.setCorePoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool3.setMaximumPoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool4.setCorePoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool4.setMaximumPoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool5.setCorePoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool5.setMaximumPoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool6.setCorePoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool6.setMaximumPoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool7.setCorePoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool7.setMaximumPoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool8.setCorePoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool8.setMaximumPoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool9.setCorePoolSize(AstroPixelProcessor.threadCount);
						AstroPixelProcessor.pool9.setMaximumPoolSize(AstroPixelProcessor.threadCount);
					}
	        }
	 }

}
