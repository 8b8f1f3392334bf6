/*
 * Enables and disables demosaic and CFA controls to fit the chosen demosaic mode. The entries
 * demosaicValues[2] and [3] both disable the four demosaic controls, the color box and the
 * color-dependent control. For [2] the color box and cfaControl1 are also reset to their first
 * items and all three CFA controls are disabled, while [3] keeps the CFA controls enabled. Any
 * other mode enables everything again.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DemosaicSelectionListener implements ActionListener {
		final AstroPixelProcessor pixelProcessor;

		DemosaicSelectionListener(AstroPixelProcessor parent) { pixelProcessor = parent; }

		public void actionPerformed(ActionEvent e) {
			String cfaSelection = (String) AstroPixelProcessor.demosaicBox
					.getItemAt(AstroPixelProcessor.demosaicBox.getSelectedIndex());
			if (cfaSelection.equals(AstroPixelProcessor.demosaicValues[3])
					|| cfaSelection.equals(AstroPixelProcessor.demosaicValues[2])) {
				if (cfaSelection.equals(AstroPixelProcessor.demosaicValues[2])) {
					// These resets happen only for [2]; choosing [3] leaves the current color and
					// cfaControl1 selections in place.
					AstroPixelProcessor.colorBox.setSelectedIndex(0);
					AstroPixelProcessor.cfaControl1.setSelectedIndex(0);
					AstroPixelProcessor.cfaControl1.setEnabled(false);
					AstroPixelProcessor.cfaControl2.setEnabled(false);
					AstroPixelProcessor.cfaControl3.setEnabled(false);
				} else {
					AstroPixelProcessor.cfaControl1.setEnabled(true);
					AstroPixelProcessor.cfaControl2.setEnabled(true);
					AstroPixelProcessor.cfaControl3.setEnabled(true);
				}
				AstroPixelProcessor.demosaicControl1.setEnabled(false);
				AstroPixelProcessor.colorDependent.setEnabled(false);
				AstroPixelProcessor.colorBox.setEnabled(false);
				AstroPixelProcessor.demosaicControl2.setEnabled(false);
				AstroPixelProcessor.demosaicControl3.setEnabled(false);
				AstroPixelProcessor.demosaicControl4.setEnabled(false);
			} else {
				// On leaving those modes the color-dependent control is not simply enabled; it
				// follows the current color selection by the same first-option rule that
				// ColorSelectionListener applies.
				String colorMethod = (String) AstroPixelProcessor.colorBox
						.getItemAt(AstroPixelProcessor.colorBox.getSelectedIndex());
				if (colorMethod.equals(AstroPixelProcessor.colorOptions[0]))
					AstroPixelProcessor.colorDependent.setEnabled(false);
				else
					AstroPixelProcessor.colorDependent.setEnabled(true);

				AstroPixelProcessor.demosaicControl1.setEnabled(true);
				AstroPixelProcessor.colorBox.setEnabled(true);
				AstroPixelProcessor.demosaicControl2.setEnabled(true);
				AstroPixelProcessor.demosaicControl3.setEnabled(true);
				AstroPixelProcessor.demosaicControl4.setEnabled(true);
				AstroPixelProcessor.cfaControl1.setEnabled(true);
				AstroPixelProcessor.cfaControl2.setEnabled(true);
				AstroPixelProcessor.cfaControl3.setEnabled(true);
			}

		}

	}
