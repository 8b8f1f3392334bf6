/*
 * Reacts to the normalize toggle by enabling or disabling four normalize-dependent controls, and
 * asks whether to redo step 5 when a normalize result already exists. On Yes the result is
 * dropped, the controls are updated, the registration panel results are refreshed and a
 * ProcessingTask is queued. On No the toggle is flipped back to its previous state. Without a
 * result only the controls are updated.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import unnamed.AppPreferences;
import unnamed.ProcessingTask;
import unnamed.RegistrationPanel;

class NormalizeToggleListener implements ActionListener {

	final AstroPixelProcessor pixelProcessor;

	NormalizeToggleListener(AstroPixelProcessor parent) { pixelProcessor = parent; }

	public void actionPerformed(ActionEvent e) {
		if (AppPreferences.normalizeResult != null) {
			String title = "Do you want to redo 5) NORMALIZE?";

			// The message is shown in a read-only text area with 5-pixel margins, the shared text
			// area font and light text on a dark gray background.
			JTextArea tArea = new JTextArea();
			tArea.setMargin(new Insets(5, 5, 5, 5));
			tArea.setEditable(false);
			tArea.setFont(AstroPixelProcessor.textAreaFont);
			tArea.setBackground(Color.DARK_GRAY);
			tArea.setForeground(new Color(204, 255, 255));

			tArea.append(title + System.lineSeparator() + System.lineSeparator()
					+ "By enabling/disabling normalization, you will need to restart processing at step 5)."
					+ System.lineSeparator()
					+ "So all current results from 5) NORMALIZE will be lost if you confirm with Yes."
					+ System.lineSeparator() + System.lineSeparator()
					+ "If you don't want to redo 5) NORMALIZE, please click on No.");

			int confirm = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, tArea, title,
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.appIcon);
			// JOptionPane returns 0 for Yes and 1 for No; closing the dialog returns -1, which is
			// taken as No.
			if (confirm == JOptionPane.YES_OPTION) {

				AppPreferences.normalizeResult = null;

				// The dependent controls are disabled while the toggle is selected and enabled
				// while it is cleared, the same rule the no-result branch below applies.
				if (AstroPixelProcessor.normalizeToggle.isSelected() ==  true) {
					AstroPixelProcessor.normalizeDependentA.setEnabled(false);
					AstroPixelProcessor.normalizeDependentB.setEnabled(false);
					AstroPixelProcessor.normalizeDependentC.setEnabled(false);
					AstroPixelProcessor.normalizeDependentD.setEnabled(false);
				} else {
					AstroPixelProcessor.normalizeDependentA.setEnabled(true);
					AstroPixelProcessor.normalizeDependentB.setEnabled(true);
					AstroPixelProcessor.normalizeDependentC.setEnabled(true);
					AstroPixelProcessor.normalizeDependentD.setEnabled(true);
				}

				// The registration panel results are updated only after the normalize result is
				// cleared and before the new task is queued.
				RegistrationPanel.updateResults();

				ProcessingTask task = new ProcessingTask(false, null, null, false, false, false, false, null, null,
						false);
				task.addPropertyChangeListener(task);
				AppPreferences.executor.submit(task);

			} else {
				// The click has already flipped the toggle, so No flips it back and leaves the
				// dependent controls untouched.
				if (AstroPixelProcessor.normalizeToggle.isSelected())
					AstroPixelProcessor.normalizeToggle.setSelected(false);
				else
					AstroPixelProcessor.normalizeToggle.setSelected(true);
			}

		} else {
			if (AstroPixelProcessor.normalizeToggle.isSelected()) {
				AstroPixelProcessor.normalizeDependentA.setEnabled(false);
				AstroPixelProcessor.normalizeDependentB.setEnabled(false);
				AstroPixelProcessor.normalizeDependentC.setEnabled(false);
				AstroPixelProcessor.normalizeDependentD.setEnabled(false);
			} else {
				AstroPixelProcessor.normalizeDependentA.setEnabled(true);
				AstroPixelProcessor.normalizeDependentB.setEnabled(true);
				AstroPixelProcessor.normalizeDependentC.setEnabled(true);
				AstroPixelProcessor.normalizeDependentD.setEnabled(true);
			}
		}
	}

}
