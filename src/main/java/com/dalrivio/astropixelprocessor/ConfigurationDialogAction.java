/*
 * Shows the settings dialog when the "configureAPP" command arrives and, on Save, writes the
 * chosen values into AstroPixelProcessor's static fields, each followed by its SystemSetup apply
 * call. Before the dialog opens, the settings that decide console handling and window layout are
 * copied into local "memory" variables, so old and new values can be compared afterwards. Console
 * changes are queued as Runnable tasks on the Swing event queue. Layout changes are collected and
 * applied in a single SystemSetup.applyLayout call at the end. A tune preview task lives in a
 * field shared by the combo box and sound checkbox listeners.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import unnamed.AppPreferences;
import unnamed.TunePlaybackTask;

/**
 * One instance keeps the preview task and the reset flag for the dialog's inner listeners, and the
 * same instance is handed to each console task it schedules.
 */
public class ConfigurationDialogAction implements ActionListener {

	/**
	 * Preview playback started by a tune selection; each new selection cancels an unfinished one
	 * first, so one instance has at most one preview running.
	 */
	private TunePlaybackTask worker;
	// set by the reset button, applied when the dialog is saved
	private boolean resetRequested;

	public ConfigurationDialogAction() {
		super();
	}

	@Override
	public void actionPerformed(final ActionEvent event) {
		// Any other action command leaves the method without doing anything.
		if ("configureAPP".equals(event.getActionCommand())) {
			// Cleared on every opening, so a reset clicked in an earlier, cancelled dialog is not
			// applied now.
			this.resetRequested = false;
			final JPanel panel = new JPanel();
			panel.setBackground(Color.DARK_GRAY);
			final GridBagLayout gridBagLayout = new GridBagLayout();
			// Four columns: 20-pixel margins around a 50-pixel column and a 150-pixel column, so
			// two-column items use columns 1 and 2. All weights are zero, so no row or column
			// takes extra space.
			gridBagLayout.columnWidths = new int[] { 20, 50, 150, 20 };
			gridBagLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0 };
			// Sixteen minimum row heights, matching the rowWeights length. The 10-pixel rows at
			// indices 2, 4, 6 and 9 lie between the rows the components occupy below.
			gridBagLayout.rowHeights = new int[] { 20, 40, 10, 40, 10, 40, 10, 40, 40, 10, 40, 40, 40, 10, 50, 20 };
			gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
					0.0, 0.0, 0.0 };
			panel.setLayout(gridBagLayout);
			final JLabel lblApSConfiguration = new JLabel("Astro Pixel Processor configuration");
			lblApSConfiguration.setFont(AstroPixelProcessor.labelFont);
			lblApSConfiguration.setForeground(new Color(102, 255, 255));
			final JCheckBox toolTipsEnabledCheckBox = new JCheckBox("tool tips");
			toolTipsEnabledCheckBox.setFont(AstroPixelProcessor.labelFont);
			toolTipsEnabledCheckBox.setSelected(AstroPixelProcessor.toolTipsEnabled);
			toolTipsEnabledCheckBox.setForeground(new Color(102, 255, 255));
			toolTipsEnabledCheckBox.setToolTipText(
					"<html><table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">"
							+ "Enabling <b>tool tips</b> will provide you specific instructions in popup windows when you move your mouse over buttons, "
							+ "selectboxes and other interface components.</font></td></tr></table></html>");

			// Value from before the dialog; the static field is overwritten on Save, so the
			// console branch compares against this copy to tell whether output was switched on or
			// off.
			final boolean generalConsoleOutputMemory = AstroPixelProcessor.consoleEnabled;
			final JCheckBox generalConsoleOutputCheckBox = new JCheckBox("general console output");
			generalConsoleOutputCheckBox.setFont(AstroPixelProcessor.labelFont);
			generalConsoleOutputCheckBox.setSelected(AstroPixelProcessor.consoleEnabled);
			generalConsoleOutputCheckBox.setForeground(new Color(102, 255, 255));
			generalConsoleOutputCheckBox.setToolTipText(
					"<html><table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">"
							+ "Enabling the <b>general console output</b> will provide you detailed information about "
							+ "what Astro Pixel Processor is doing. It can help to understand issues with your data "
							+ "or help solve bugs in the application.<br><br>Enabling it should not harm application performance.</font></td></tr></table></html>");

			final JCheckBox soundOnCompletionCheckBox = new JCheckBox("sound on process completion");
			soundOnCompletionCheckBox.setFont(AstroPixelProcessor.labelFont);
			soundOnCompletionCheckBox.setSelected(AstroPixelProcessor.soundOnCompletion);
			soundOnCompletionCheckBox.setForeground(new Color(102, 255, 255));
			soundOnCompletionCheckBox.setToolTipText(
					"<html><table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">"
							+ "Enabling <b>sound on process completion</b> has the effect that Astro Pixel Processor"
							+ " will play a tune of your choice when a long running task finishes and the application"
							+ " needs your input again.<br><br> Select the tune of your choice from the tune options.</font></td></tr></table></html>");
			final JLabel lblTuneOptions = new JLabel("tune :");
			lblTuneOptions.setFont(AstroPixelProcessor.labelFont);
			lblTuneOptions.setForeground(new Color(102, 255, 255));
			// The stored tuneName is searched for in SystemSetup.tuneOptions. If no entry matches,
			// the index stays 0 and the first tune is shown; a name equal to the third entry
			// selects index 2.
			final JComboBox<String> tuneOptionsComboBox = new JComboBox<String>(SystemSetup.tuneOptions);
			int selectedIndex = 0;
			for (int i = 0; i < SystemSetup.tuneOptions.length; i++) {
				if (SystemSetup.tuneOptions[i].equals(AstroPixelProcessor.tuneName)) {
					selectedIndex = i;
					break;
				}
			}
			// Set before the combo box's action listener is registered further down, so showing
			// the current tune does not start a preview.
			tuneOptionsComboBox.setSelectedIndex(selectedIndex);
			tuneOptionsComboBox.setFont(AstroPixelProcessor.labelFont);
			tuneOptionsComboBox.setToolTipText(
					"<html><table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">"
							+ "Enabling <b>sound on process completion</b> has the effect that Astro Pixel Processor"
							+ " will play a tune of your choice when a long running task finishes and the application"
							+ " needs your input again.<br><br> Select the tune of your choice from the tune options.</font></td></tr></table></html>");

			// Previous frame list mode, compared after Save and passed to applyLayout as the old
			// value.
			final boolean frameListSeparateMemory = AstroPixelProcessor.frameListSeparate;
			final JCheckBox frameListSeparateCheckBox = new JCheckBox("frame list in separate window");
			frameListSeparateCheckBox.setFont(AstroPixelProcessor.labelFont);
			frameListSeparateCheckBox.setForeground(new Color(102, 255, 255));
			frameListSeparateCheckBox.setToolTipText(
					"<html><table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">"
							+ "Enable this if you want the frame list panel to show in its own window.<br><br>"
							+ "Disable this to have the frame list panel at the bottom of the main window.</font></td></tr></table></html>");
			frameListSeparateCheckBox.setSelected(AstroPixelProcessor.frameListSeparate);

			final JCheckBox resetColumnsOrderCheckBox = new JCheckBox("reset frame list column order");
			resetColumnsOrderCheckBox.setFont(AstroPixelProcessor.labelFont);
			resetColumnsOrderCheckBox.setForeground(new Color(102, 255, 255));
			resetColumnsOrderCheckBox.setToolTipText(
					"<html><table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">"
							+ "Enable this and click on <b>Save</b> if you want to reset the frame list column order to it's defaults.</font></td></tr></table></html>");
			// Always starts unchecked: the column reset is a one-shot action, taken only on a Save
			// that has it ticked.
			resetColumnsOrderCheckBox.setSelected(false);

			// Previous image viewer mode, compared after Save and passed to applyLayout.
			final boolean imageViewerSeparateMemory = AstroPixelProcessor.imageViewerSeparate;
			final JCheckBox imageViewerSeparateCheckBox = new JCheckBox("image viewer in separate window");
			imageViewerSeparateCheckBox.setFont(AstroPixelProcessor.labelFont);
			imageViewerSeparateCheckBox.setForeground(new Color(102, 255, 255));
			imageViewerSeparateCheckBox.setToolTipText(
					"<html><table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">"
							+ "Enable this if you want the image viewer panel to show in its own window.<br><br>"
							+ "Disable this to have the image viewer panel in the middle of the main window.<br><br>"
							+ "<b>Please note</b>: for the OpenGL image viewer, depending on the hardware, operating system "
							+ "and graphical drivers, performance can be significantly better when the image viewer has its own window.</font></td></tr></table></html>");
			imageViewerSeparateCheckBox.setSelected(AstroPixelProcessor.imageViewerSeparate);

			// Previous console window mode; if it changes while console output stays enabled, the
			// console is reopened in its new place.
			final boolean consoleSeparateMemory = AstroPixelProcessor.consoleSeparate;
			final JCheckBox consoleSeparateCheckBox = new JCheckBox("console output in separate window");
			consoleSeparateCheckBox.setFont(AstroPixelProcessor.labelFont);
			consoleSeparateCheckBox.setForeground(new Color(102, 255, 255));
			consoleSeparateCheckBox.setToolTipText(
					"<html><table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">"
							+ "Enable this if you want the console output to show in its own window.<br><br>"
							+ "Disable this to have the console output in a tab of the main window.<br><br></font></td></tr></table></html>");
			consoleSeparateCheckBox.setSelected(AstroPixelProcessor.consoleSeparate);

			final JButton btnResetToDefaults = new JButton("RESET to defaults");
			btnResetToDefaults.setFont(AstroPixelProcessor.labelFont);
			btnResetToDefaults.setForeground(Color.DARK_GRAY);
			btnResetToDefaults.setToolTipText(
					"<html><table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">"
							+ "This RESET button will reset the following to it's defaults:<br>" + "<br>"
							+ " - the Working Directory is reset to:<br>" + "   Operating System User directory<br>" + "<br>"
							+ " - tool tips enabled<br>" + "<br>"
							+ " - general console output enabled<br>" + "<br>"
							+ " - sound on process completion on with tune : Gong<br>" + "<br>"
							+ " - frame dimensions and lokations are resetted<br>" + "<br>"
							+ " - frame list panel will be at the bottom of the main window and will have the default column order<br>" + "<br>"
							+ " - image viewer panel will be in the middle of the main window<br>" + "<br>"
							+ " - analytical chart will be a line chart<br>" + "<br>"
							+ " Click this button and then <b>Save</b> to restore these settings to defaults.</font></td></tr></table></html>");
			btnResetToDefaults.setActionCommand("reset to defaults");
			// The reset button only changes the dialog's controls and raises resetRequested, so
			// Cancel discards all of it. The working directory and column reset happen in the Save
			// branch.
			btnResetToDefaults.addActionListener(e -> {
				if (e.getActionCommand().equals("reset to defaults")) {
					toolTipsEnabledCheckBox.setSelected(true);
					generalConsoleOutputCheckBox.setSelected(true);
					soundOnCompletionCheckBox.setSelected(true);
					// "Gong" is looked up the same way as the stored tune, and index 0 is used if
					// it is missing. The combo box listener is registered by the time this button
					// can be clicked, so the selection goes through it and can start a preview.
					int gongIndex = 0;
					for (int i = 0; i < SystemSetup.tuneOptions.length; i++) {
						if (SystemSetup.tuneOptions[i].equals("Gong")) {
							gongIndex = i;
							break;
						}
					}
					tuneOptionsComboBox.setSelectedIndex(gongIndex);
					// Set explicitly because setSelected on the sound checkbox does not fire the
					// checkbox's action listener, which is what normally enables the combo box.
					tuneOptionsComboBox.setEnabled(true);
					frameListSeparateCheckBox.setSelected(false);
					imageViewerSeparateCheckBox.setSelected(false);
					consoleSeparateCheckBox.setSelected(true);
					resetRequested = true;
				}
			});

			// The title sits in row 1 across columns 1 and 2; the checkboxes below also span both
			// columns, anchored west, with 5-pixel insets on every side.
			GridBagConstraints gbc_lblApSConfiguration = new GridBagConstraints();
			gbc_lblApSConfiguration.anchor = GridBagConstraints.CENTER;
			gbc_lblApSConfiguration.gridwidth = 2;
			gbc_lblApSConfiguration.insets = new Insets(5, 5, 5, 5);
			gbc_lblApSConfiguration.gridx = 1;
			gbc_lblApSConfiguration.gridy = 1;
			panel.add(lblApSConfiguration, gbc_lblApSConfiguration);
			GridBagConstraints gbc_toolTipsEnabledCheckBox = new GridBagConstraints();
			gbc_toolTipsEnabledCheckBox.anchor = GridBagConstraints.WEST;
			gbc_toolTipsEnabledCheckBox.gridwidth = 2;
			gbc_toolTipsEnabledCheckBox.insets = new Insets(5, 5, 5, 5);
			gbc_toolTipsEnabledCheckBox.gridx = 1;
			gbc_toolTipsEnabledCheckBox.gridy = 3;
			panel.add(toolTipsEnabledCheckBox, gbc_toolTipsEnabledCheckBox);
			GridBagConstraints gbc_generalConsoleOutputCheckBox = new GridBagConstraints();
			gbc_generalConsoleOutputCheckBox.anchor = GridBagConstraints.WEST;
			gbc_generalConsoleOutputCheckBox.gridwidth = 2;
			gbc_generalConsoleOutputCheckBox.insets = new Insets(5, 5, 5, 5);
			gbc_generalConsoleOutputCheckBox.gridx = 1;
			gbc_generalConsoleOutputCheckBox.gridy = 5;
			panel.add(generalConsoleOutputCheckBox, gbc_generalConsoleOutputCheckBox);
			GridBagConstraints gbc_soundOnCompletionCheckBox = new GridBagConstraints();
			gbc_soundOnCompletionCheckBox.anchor = GridBagConstraints.WEST;
			gbc_soundOnCompletionCheckBox.gridwidth = 2;
			gbc_soundOnCompletionCheckBox.insets = new Insets(5, 5, 5, 5);
			gbc_soundOnCompletionCheckBox.gridx = 1;
			gbc_soundOnCompletionCheckBox.gridy = 7;
			panel.add(soundOnCompletionCheckBox, gbc_soundOnCompletionCheckBox);
			// The tune label and the combo box share row 8: the label in column 1 anchored west,
			// the combo box in column 2 anchored east.
			GridBagConstraints gbc_lblTuneOptions = new GridBagConstraints();
			gbc_lblTuneOptions.anchor = GridBagConstraints.WEST;
			gbc_lblTuneOptions.gridwidth = 1;
			gbc_lblTuneOptions.insets = new Insets(5, 5, 5, 5);
			gbc_lblTuneOptions.gridx = 1;
			gbc_lblTuneOptions.gridy = 8;
			panel.add(lblTuneOptions, gbc_lblTuneOptions);
			GridBagConstraints gbc_tuneOptionsComboBox = new GridBagConstraints();
			gbc_tuneOptionsComboBox.anchor = GridBagConstraints.EAST;
			gbc_tuneOptionsComboBox.gridwidth = 1;
			gbc_tuneOptionsComboBox.insets = new Insets(5, 5, 5, 5);
			gbc_tuneOptionsComboBox.gridx = 2;
			gbc_tuneOptionsComboBox.gridy = 8;
			panel.add(tuneOptionsComboBox, gbc_tuneOptionsComboBox);
			// Each selection stops an unfinished preview with cancel(true), which may interrupt
			// it, before starting a TunePlaybackTask for the selected name, so previews never
			// overlap.
			tuneOptionsComboBox.addActionListener(e -> {
				if (worker != null) {
					if (!worker.isDone())
						worker.cancel(true);
					worker = null;
				}
				worker = new TunePlaybackTask(
						tuneOptionsComboBox.getItemAt(tuneOptionsComboBox.getSelectedIndex()));
				worker.execute();
			});
			// Turning sound off stops any running preview and disables the combo box; turning it
			// on only re-enables the box and plays nothing.
			soundOnCompletionCheckBox.addActionListener(e -> {
				if (soundOnCompletionCheckBox.isSelected())
					tuneOptionsComboBox.setEnabled(true);
				else {
					if (worker != null) {
						if (!worker.isDone())
							worker.cancel(true);
						worker = null;
					}
					tuneOptionsComboBox.setEnabled(false);
				}
			});
			// Aligns the combo box with the checkbox's initial value, because the checkbox
			// listener reacts only to clicks.
			tuneOptionsComboBox.setEnabled(soundOnCompletionCheckBox.isSelected());
			GridBagConstraints gbc_resetColumnsOrderCheckBox = new GridBagConstraints();
			gbc_resetColumnsOrderCheckBox.anchor = GridBagConstraints.WEST;
			gbc_resetColumnsOrderCheckBox.gridwidth = 2;
			gbc_resetColumnsOrderCheckBox.insets = new Insets(5, 5, 5, 5);
			gbc_resetColumnsOrderCheckBox.gridx = 1;
			gbc_resetColumnsOrderCheckBox.gridy = 10;
			panel.add(resetColumnsOrderCheckBox, gbc_resetColumnsOrderCheckBox);
			GridBagConstraints gbc_frameListSeparateCheckBox = new GridBagConstraints();
			gbc_frameListSeparateCheckBox.anchor = GridBagConstraints.WEST;
			gbc_frameListSeparateCheckBox.gridwidth = 2;
			gbc_frameListSeparateCheckBox.insets = new Insets(5, 5, 5, 5);
			gbc_frameListSeparateCheckBox.gridx = 1;
			gbc_frameListSeparateCheckBox.gridy = 11;
			panel.add(frameListSeparateCheckBox, gbc_frameListSeparateCheckBox);
			GridBagConstraints gbc_imageViewerSeparateCheckBox = new GridBagConstraints();
			gbc_imageViewerSeparateCheckBox.anchor = GridBagConstraints.WEST;
			gbc_imageViewerSeparateCheckBox.gridwidth = 2;
			gbc_imageViewerSeparateCheckBox.insets = new Insets(5, 5, 5, 5);
			gbc_imageViewerSeparateCheckBox.gridx = 1;
			gbc_imageViewerSeparateCheckBox.gridy = 12;
			panel.add(imageViewerSeparateCheckBox, gbc_imageViewerSeparateCheckBox);
			GridBagConstraints gbc_consoleSeparateCheckBox = new GridBagConstraints();
			gbc_consoleSeparateCheckBox.anchor = GridBagConstraints.WEST;
			gbc_consoleSeparateCheckBox.gridwidth = 2;
			gbc_consoleSeparateCheckBox.insets = new Insets(5, 5, 5, 5);
			gbc_consoleSeparateCheckBox.gridx = 1;
			gbc_consoleSeparateCheckBox.gridy = 13;
			panel.add(consoleSeparateCheckBox, gbc_consoleSeparateCheckBox);
			// The reset button fills its two-column cell in row 14, the 50-pixel row.
			GridBagConstraints gbc_btnResetToDefaults = new GridBagConstraints();
			gbc_btnResetToDefaults.anchor = GridBagConstraints.CENTER;
			gbc_btnResetToDefaults.fill = GridBagConstraints.BOTH;
			gbc_btnResetToDefaults.gridwidth = 2;
			gbc_btnResetToDefaults.insets = new Insets(5, 5, 5, 5);
			gbc_btnResetToDefaults.gridx = 1;
			gbc_btnResetToDefaults.gridy = 14;
			panel.add(btnResetToDefaults, gbc_btnResetToDefaults);
			final String dialogTitle = "Astro Pixel Processor configuration";
			// The OK button of option panes takes its label from this UIManager key. It is set
			// just before showing the dialog and put back to "OK" after it closes, on both Save
			// and Cancel, so later option panes keep the usual label.
			UIManager.put("OptionPane.okButtonText", "Save");
			// OK_OPTION is Save. Cancel or closing the window returns another value and changes nothing.
			final int result = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, panel,
					dialogTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.appIcon);
			if (result == JOptionPane.OK_OPTION) {
				// Tool tips are switched on or off globally through the shared ToolTipManager,
				// then SystemSetup.applyToolTips runs.
				AstroPixelProcessor.toolTipsEnabled = toolTipsEnabledCheckBox.isSelected();
				ToolTipManager.sharedInstance().setEnabled(AstroPixelProcessor.toolTipsEnabled);
				SystemSetup.applyToolTips();
				// Assigned before any console task is queued. When this runs on the event thread,
				// tasks queued with invokeLater run only after this method returns, so they see
				// this value and consoleEnabled set below.
				AstroPixelProcessor.consoleSeparate = consoleSeparateCheckBox.isSelected();
				// If console output was switched on, an empty console is recreated; if it was
				// switched off, the console is removed. If output was left unchanged but the
				// window mode changed, an enabled console is reopened with its text kept, and a
				// disabled one is torn down. If neither setting changed, no task is queued.
				if (generalConsoleOutputMemory == generalConsoleOutputCheckBox.isSelected()) {
					if (consoleSeparateMemory != AstroPixelProcessor.consoleSeparate) {
						if (generalConsoleOutputMemory) {
							SwingUtilities.invokeLater(new ReopenConsoleTask(this));
						} else {
							SwingUtilities.invokeLater(new ConsoleTearDownTask(this));
						}
					}
				} else {
					if (generalConsoleOutputCheckBox.isSelected()) {
						SwingUtilities.invokeLater(new ConsoleRecreateTask(this));
					} else {
						SwingUtilities.invokeLater(new ConsoleTabRemovalTask(this));
					}
				}
				AstroPixelProcessor.consoleEnabled = generalConsoleOutputCheckBox.isSelected();
				SystemSetup.applyConsoleOutput();
				AstroPixelProcessor.soundOnCompletion = soundOnCompletionCheckBox.isSelected();
				SystemSetup.applySound();
				AstroPixelProcessor.tuneName = tuneOptionsComboBox
						.getItemAt(tuneOptionsComboBox.getSelectedIndex());
				SystemSetup.applyTune();
				// Raised by any change that needs the main window rearranged, so applyLayout runs
				// once even when several settings changed.
				boolean applyLayout = false;
				AstroPixelProcessor.frameListSeparate = frameListSeparateCheckBox.isSelected();
				SystemSetup.applyFrameListWindow();
				// When the frame list moves out of the main window while it is not hidden, the
				// frame split pane's divider location is recorded and saved before applyLayout
				// rearranges things.
				if (frameListSeparateMemory != frameListSeparateCheckBox.isSelected()) {
					if (!frameListSeparateMemory && !AstroPixelProcessor.frameListHidden) {
						AstroPixelProcessor.frameDividerLocation = AstroPixelProcessor.frameSplitPane.getDividerLocation();
						SystemSetup.saveFrameDivider();
					}
					applyLayout = true;
				}
				AstroPixelProcessor.imageViewerSeparate = imageViewerSeparateCheckBox.isSelected();
				SystemSetup.applyImageViewerWindow();
				if (imageViewerSeparateMemory != imageViewerSeparateCheckBox.isSelected()) {
					// The split pane width and divider are saved only when the viewer leaves the
					// main window. The ratio divides the divider location by the width minus the
					// divider's own size, cast to double to avoid integer division: width 1010,
					// divider size 10 and location 600 give 600 / 1000 = 0.6.
					if (!imageViewerSeparateMemory) {
						AstroPixelProcessor.imageViewerWidth = AstroPixelProcessor.imageViewerSplitPane.getWidth();
						AstroPixelProcessor.imageDividerLocation = AstroPixelProcessor.imageViewerSplitPane.getDividerLocation();
						AstroPixelProcessor.imageDividerRatio = (double) AstroPixelProcessor.imageDividerLocation / (AstroPixelProcessor.imageViewerWidth
								- AstroPixelProcessor.imageViewerSplitPane.getDividerSize());
						SystemSetup.saveImageDivider();
					}
					applyLayout = true;
				}
				// Separate from the reset button; both paths call resetFrameColumns, so it runs
				// twice in one Save if both are used.
				if (resetColumnsOrderCheckBox.isSelected())
					SystemSetup.resetFrameColumns();
				// Restores the default working directory, stores it in AppPreferences and saves
				// all preferences, then resets columns and forces a layout pass. Checkbox values
				// changed by the reset button were already applied above like any other edit.
				if (this.resetRequested) {
					SystemSetup.workingDirectory = new File(SystemSetup.defaultWorkingPath);
					AppPreferences.workingDirectory = SystemSetup.workingDirectory;
					AppPreferences.saveAll();
					applyLayout = true;
					SystemSetup.resetFrameColumns();
					SystemSetup.refreshWorkingDirectory();
				}
				// Receives the new frame list and image viewer modes, followed by their values
				// from before the dialog.
				if (applyLayout) {
					SystemSetup.applyLayout(AstroPixelProcessor.frameListSeparate, AstroPixelProcessor.imageViewerSeparate,
							frameListSeparateMemory, imageViewerSeparateMemory);
				}
			}
			UIManager.put("OptionPane.okButtonText", "OK");
		}
	}

}
