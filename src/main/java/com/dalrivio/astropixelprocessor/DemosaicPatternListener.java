/*
 * Applies a demosaic pattern chosen in the combo box to the stored preference, asking first when a
 * normalize result exists. On Yes the pattern is stored, the normalize result dropped, four result
 * columns blanked and a ProcessingTask queued. On any other answer the box is moved back to the
 * stored pattern. With no normalize result the selection is stored directly.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import unnamed.AppPreferences;
import unnamed.HtmlText;
import unnamed.ProcessingTask;

class DemosaicPatternListener implements ActionListener {

	final AstroPixelProcessor pixelProcessor;

	DemosaicPatternListener(AstroPixelProcessor parent) { pixelProcessor = parent; }

	public void actionPerformed(ActionEvent e) {
		String selectedItem = (String) AstroPixelProcessor.demosaicPatternBox
				.getItemAt(AstroPixelProcessor.demosaicPatternBox.getSelectedIndex());

		// When the stored pattern matches the selection nothing changed, and this branch only
		// copies the force CFA checkbox into its preference.
		if (AppPreferences.demosaicPattern.equals(selectedItem)) {
			// no change;
			AppPreferences.forceCfa = AstroPixelProcessor.forceCfaBox.isSelected();
		} else {
			// something has changed;
			if (AppPreferences.normalizeResult != null) {
				String title = "Do you want to re-normalize all data?";

				JTextArea tArea = HtmlText.createTextArea(title + System.lineSeparator() + System.lineSeparator()
						+ "If you change the demosaic pattern," + System.lineSeparator()
						+ "you will need to re-normalize all the data, because" + System.lineSeparator()
						+ "the sky background, dispersion, noise and SNR values will be different."
						+ System.lineSeparator() + System.lineSeparator()
						+ "Are you sure that you want to change the demosaic pattern setting?");

				int confirm = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, tArea, title,
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.appIcon);

				// The inverted test puts the revert path first: No and a closed dialog both
				// restore the old pattern.
				if (confirm != JOptionPane.YES_OPTION) {
					// The stored pattern is looked up in demosaicOptions to find its box index;
					// the value stays -1 if no option matches.
					int selectedIndex = -1;
					for (int ii = 0; ii < AstroPixelProcessor.demosaicOptions.length; ii++) {
						if (AppPreferences.demosaicPattern.equals(AstroPixelProcessor.demosaicOptions[ii])) {
							selectedIndex = ii;
							break;
						}
					}
					// don't re-do;
					AstroPixelProcessor.demosaicPatternBox.setSelectedIndex(selectedIndex);
					// Selecting that index fires this listener again while the stored pattern
					// still equals it, so the nested call takes the no-change branch; this line
					// then reads the same item back.
					AppPreferences.demosaicPattern = (String) AstroPixelProcessor.demosaicPatternBox
							.getItemAt(AstroPixelProcessor.demosaicPatternBox.getSelectedIndex());
				} else {

					AppPreferences.demosaicPattern = (String) AstroPixelProcessor.demosaicPatternBox
							.getItemAt(AstroPixelProcessor.demosaicPatternBox.getSelectedIndex());

					AppPreferences.normalizeResult = null;

					if (AppPreferences.resultTable != null) {
						for (int i = 0; i < AppPreferences.resultTable.length; i++) {
							AppPreferences.resultTable[i][7] = "-";
							AppPreferences.resultTable[i][8] = "-";
							AppPreferences.resultTable[i][9] = "-";
							AppPreferences.resultTable[i][10] = "-";
						}
					}
					ProcessingTask task = new ProcessingTask(true, null, null, false, false, true, false,
							null, null, false);
					task.addPropertyChangeListener(task);
					AppPreferences.executor.submit(task);
				}

			} else {
				AppPreferences.demosaicPattern = selectedItem;
			}
		}
	}

}
