/*
 * Enables the color-dependent control unless the selected color text equals colorOptions[0], in
 * which case it is disabled; the match is made on the item's text, not its index.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ColorSelectionListener implements ActionListener {

	final AstroPixelProcessor pixelProcessor;

	ColorSelectionListener(AstroPixelProcessor parent) { pixelProcessor = parent; }

	public void actionPerformed(ActionEvent e) {
		String selectedColor = (String) AstroPixelProcessor.colorBox
				.getItemAt(AstroPixelProcessor.colorBox.getSelectedIndex());
		if (selectedColor.equals(AstroPixelProcessor.colorOptions[0]))
			AstroPixelProcessor.colorDependent.setEnabled(false);
		else
			AstroPixelProcessor.colorDependent.setEnabled(true);
	}

}
