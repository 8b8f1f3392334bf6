/*
 * Keeps the camera color matrix preference in step with its checkbox, and guards any change that
 * would invalidate existing normalization. If the box differs from the stored flag and a normalize
 * result exists, the user must confirm. Yes stores the new value, drops the normalize result,
 * blanks four result columns and queues a ProcessingTask; No puts the box back. Without a
 * normalize result the new state is simply stored.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import unnamed.AppPreferences;
import unnamed.HtmlText;
import unnamed.ProcessingTask;

class CameraColorMatrixListener implements ActionListener {

	final AstroPixelProcessor pixelProcessor;

	CameraColorMatrixListener(AstroPixelProcessor parent) { pixelProcessor = parent; }

	public void actionPerformed(ActionEvent e) {
		// Comparing the box with the stored flag shows whether the click changed anything; in the
		// equal case the assignment below only writes back the same value.
		if (AstroPixelProcessor.cameraColorMatrixBox.isSelected() == AppPreferences.cameraColorMatrix) {
			// no change;
			AppPreferences.cameraColorMatrix = AstroPixelProcessor.cameraColorMatrixBox.isSelected();
		} else {
			// something has changed;
			if (AppPreferences.normalizeResult != null) {
				// need to redo;
				String title = "Do you want to re-normalize all data?";

				JTextArea tArea = HtmlText.createTextArea(title + System.lineSeparator() + System.lineSeparator()
						+ "If you enable/disable the camera color matrix," + System.lineSeparator()
						+ "you will need to re-normalize all the data, because" + System.lineSeparator()
						+ "the sky background, dispersion, noise and SNR values will be different."
						+ System.lineSeparator() + System.lineSeparator()
						+ "Are you sure that you want to change the camera color matrix setting?");

				int confirm = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, tArea, title,
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.appIcon);

				if (confirm == JOptionPane.YES_OPTION) {
					AppPreferences.cameraColorMatrix = AstroPixelProcessor.cameraColorMatrixBox.isSelected();

					AppPreferences.normalizeResult = null;

					if (AppPreferences.resultTable != null) {
						for (int i = 0; i < AppPreferences.resultTable.length; i++) {
							// Columns 7 to 10 of every row are set to "-" so no stale values show
							// until the rerun refills them; a 3-row table gets 12 such cells.
							AppPreferences.resultTable[i][7] = "-";
							AppPreferences.resultTable[i][8] = "-";
							AppPreferences.resultTable[i][9] = "-";
							AppPreferences.resultTable[i][10] = "-";
						}
					}
					ProcessingTask task = new ProcessingTask(true, null, null, false, false, true, false,
							null, null, false);
					// The task is registered as a listener of its own property changes before it
					// is queued on the shared executor.
					task.addPropertyChangeListener(task);
					AppPreferences.executor.submit(task);

				} else {
					// don't enable;
					if (AppPreferences.cameraColorMatrix == true)
						AstroPixelProcessor.cameraColorMatrixBox.setSelected(true);
					else
						AstroPixelProcessor.cameraColorMatrixBox.setSelected(false);
					AppPreferences.cameraColorMatrix = AstroPixelProcessor.cameraColorMatrixBox.isSelected();
				}

			} else {
				AppPreferences.cameraColorMatrix = AstroPixelProcessor.cameraColorMatrixBox.isSelected();
			}
		}
	}

}
