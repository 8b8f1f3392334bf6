/*
 * Mirrors the controls toggle onto three control groups: all three are enabled when the toggle is
 * selected and disabled when it is not, so after each click they match the toggle.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControlsEnableListener implements ActionListener {

	final AstroPixelProcessor pixelProcessor;

	ControlsEnableListener(AstroPixelProcessor parent) { pixelProcessor = parent; }

	public void actionPerformed(ActionEvent e) {
		if (AstroPixelProcessor.controlsToggle.isSelected()) {
			AstroPixelProcessor.controlGroup1.setEnabled(true);
			AstroPixelProcessor.controlGroup2.setEnabled(true);
			AstroPixelProcessor.controlGroup3.setEnabled(true);
		} else {
			AstroPixelProcessor.controlGroup1.setEnabled(false);
			AstroPixelProcessor.controlGroup2.setEnabled(false);
			AstroPixelProcessor.controlGroup3.setEnabled(false);
		}
	}

}
