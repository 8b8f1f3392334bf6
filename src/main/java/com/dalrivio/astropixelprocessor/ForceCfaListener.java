/*
 * Keeps the force CFA preference matching its checkbox, asking first only when the change would
 * alter normalized data. A prompt appears only if a normalize result exists and at least one
 * result row has "no" in column 18; otherwise the new state is stored without asking. On Yes the
 * setting is stored, the normalize result cleared, four result columns blanked and a
 * ProcessingTask queued. On No the checkbox is restored from the preference.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import unnamed.AppPreferences;
import unnamed.HtmlText;
import unnamed.ProcessingTask;

class ForceCfaListener implements ActionListener {

	final AstroPixelProcessor pixelProcessor;

	ForceCfaListener(AstroPixelProcessor parent) { pixelProcessor = parent; }

	public void actionPerformed(ActionEvent e) {
		if (AstroPixelProcessor.forceCfaBox.isSelected() == AppPreferences.forceCfa) {
			// no change;
			AppPreferences.forceCfa = AstroPixelProcessor.forceCfaBox.isSelected();
		} else {
			// something has changed;
			if (AppPreferences.normalizeResult != null) {
				// Scans the result table for the first row whose column 18 holds "no"; null cells
				// are skipped, and a missing table leaves the flag false. With column 18 values
				// null, other text, "no", the loop stops at the third row.
				boolean hasMono = false;
				// look for rows marked "no" in column 18;
				if (AppPreferences.resultTable != null) {
					for (int i = 0; i < AppPreferences.resultTable.length; i++) {
						if (AppPreferences.resultTable[i][18] != null) {
							if (((String) AppPreferences.resultTable[i][18]).equals("no")) {
								hasMono = true;
								break;
							}
						}
					}
				}
				// When no row matches, the toggle is stored without a prompt and the existing
				// normalize result is kept.
				if (hasMono) {
					// need to redo;
					String title = "Do you want to re-normalize all data?";

					JTextArea tArea = HtmlText.createTextArea(title + System.lineSeparator() + System.lineSeparator()
							+ "If you enable/disable the forcing of CFA processing," + System.lineSeparator()
							+ "you will need to re-normalize all the data, because" + System.lineSeparator()
							+ "the number of data channels to process will change." + System.lineSeparator()
							+ System.lineSeparator()
							+ "Are you sure that you want to change the Force CFA setting?");

					int confirm = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, tArea, title,
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.appIcon);

					if (confirm == JOptionPane.YES_OPTION) {
						AppPreferences.forceCfa = AstroPixelProcessor.forceCfaBox.isSelected();

						AppPreferences.normalizeResult = null;

						if (AppPreferences.resultTable != null) {
							for (int i = 0; i < AppPreferences.resultTable.length; i++) {
								AppPreferences.resultTable[i][7] = "-";
								AppPreferences.resultTable[i][8] = "-";
								AppPreferences.resultTable[i][9] = "-";
								AppPreferences.resultTable[i][10] = "-";
							}
						}
						ProcessingTask task = new ProcessingTask(true, null, null, false, false, true,
								false, null, null, false);
						task.addPropertyChangeListener(task);
						AppPreferences.executor.submit(task);
					} else {
						// don't enable;
						if (AppPreferences.forceCfa == true)
							AstroPixelProcessor.forceCfaBox.setSelected(true);
						else
							AstroPixelProcessor.forceCfaBox.setSelected(false);
						AppPreferences.forceCfa = AstroPixelProcessor.forceCfaBox.isSelected();
					}

				} else {
					// no re-normalization required;
					AppPreferences.forceCfa = AstroPixelProcessor.forceCfaBox.isSelected();
				}
			} else {
				AppPreferences.forceCfa = AstroPixelProcessor.forceCfaBox.isSelected();
			}
		}
	}

}
