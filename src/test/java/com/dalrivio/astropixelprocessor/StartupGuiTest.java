/*
 * Launches the program once for the whole class and checks, in a fixed order, the main window's
 * tabs and console, the settings dialog's save, reload and reset, the thread slider's effect on
 * the thread count and pools, and how the busy switcher enables the action buttons. All four tests
 * act on one running program and its static fields, so each test sees what the one before it left
 * behind. The settings test ends with a reset to defaults. Swing work goes to the event thread
 * through invokeLater or invokeAndWait, while the test thread waits and asserts.
 */
package com.dalrivio.astropixelprocessor;

import static com.dalrivio.astropixelprocessor.GuiTests.startProgram;
import static com.dalrivio.astropixelprocessor.GuiTests.dialog;
import static com.dalrivio.astropixelprocessor.GuiTests.find;
import static com.dalrivio.astropixelprocessor.GuiTests.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import unnamed.AppPreferences;
import unnamed.BusyStateSwitcher;

/**
 * Starts the program as a user does and drives its main window: the console, the settings
 * dialog, the thread slider and the busy lock of the action buttons. Needs a display (xvfb-run).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartupGuiTest {

	/**
	 * Runs once before any test, which is why the tests are ordered: no test gets a fresh program.
	 */
	@BeforeAll
	static void start() throws Exception {
		startProgram();
	}

	@Test
	@Order(1)
	void startShowsMainWindowAndConsoleLines() throws Exception {
		assertEquals(7, AstroPixelProcessor.tabbedPane.getTabCount());
		assertEquals("IMAGE VIEWER", AstroPixelProcessor.mainTabs.getTitleAt(0));
		assertEquals("FRAME LIST", AstroPixelProcessor.mainTabs.getTitleAt(1));
		// The console text is read only after the LibRaw line appears, so the checks below see at
		// least that much of the startup output.
		waitFor(() -> AstroPixelProcessor.consolePanel.getConsoleText().contains("STARTUP : LibRaw loaded"));
		String text = AstroPixelProcessor.consolePanel.getConsoleText();
		// (?s) lets .* run across line breaks, so the time-stamped started line may sit anywhere
		// in the console; the whole text is the failure message.
		assertTrue(text.matches("(?s).*\\d\\d:\\d\\d:\\d\\d - STARTUP : application started.*"), text);
		assertTrue(text.contains("loaded successfully"), text);
	}

	@Test
	@Order(2)
	void settingsDialogSavesAndResets() throws Exception {
		// console into a tab and tool tips off
		JDialog dialog = openSettings();
		// Given a Boolean, click toggles a check box only when its state differs, so these steps
		// give the same result whatever state each box starts in.
		click(dialog, "tool tips", false);
		click(dialog, "console output in separate window", false);
		click(dialog, "Save", null);
		waitFor(() -> AstroPixelProcessor.mainTabs.getTabCount() == 3);
		assertFalse(AstroPixelProcessor.toolTipsEnabled);
		assertEquals("CONSOLE OUTPUT", AstroPixelProcessor.mainTabs.getTitleAt(2));
		// Setting the field to true and then loading proves that the false value came back from
		// the saved preferences, not from memory.
		AstroPixelProcessor.toolTipsEnabled = true;
		AppPreferences.loadPreferences();
		assertFalse(AstroPixelProcessor.toolTipsEnabled);

		// console off removes the tab; the frame list goes into its own window
		dialog = openSettings();
		click(dialog, "general console output", false);
		click(dialog, "frame list in separate window", true);
		click(dialog, "Save", null);
		waitFor(() -> AstroPixelProcessor.mainTabs.getTabCount() == 2);
		// The frame list counts as moved once its split pane is showing inside a window other than
		// the main frame.
		waitFor(() -> AstroPixelProcessor.frameSplitPane.isShowing()
				&& SwingUtilities.getWindowAncestor(AstroPixelProcessor.frameSplitPane) != AstroPixelProcessor.mainFrame);

		// reset: defaults back, console in its own window again
		dialog = openSettings();
		click(dialog, "RESET to defaults", null);
		click(dialog, "Save", null);
		waitFor(() -> AstroPixelProcessor.consoleEnabled && AstroPixelProcessor.consolePanel.getFrame() != null);
		assertTrue(AstroPixelProcessor.toolTipsEnabled);
		assertTrue(AstroPixelProcessor.consoleSeparate);
		waitFor(() -> SwingUtilities.getWindowAncestor(AstroPixelProcessor.frameSplitPane) == AstroPixelProcessor.mainFrame);
		assertEquals(System.getProperty("user.home"), AppPreferences.workingDirectory.getPath());
	}

	@Test
	@Order(3)
	void threadSliderSetsCountAndPools() throws Exception {
		JSlider slider = find(AstroPixelProcessor.mainFrame, JSlider.class, null);
		// invokeAndWait returns only after setValue and the slider's listeners have run on the
		// event thread, so the count and pools can be read straight after.
		SwingUtilities.invokeAndWait(() -> slider.setValue(1));
		assertEquals(1, AstroPixelProcessor.threadCount);
		assertEquals(1, AstroPixelProcessor.pool9.getMaximumPoolSize());
		SwingUtilities.invokeAndWait(() -> slider.setValue(slider.getMaximum()));
		assertEquals(slider.getMaximum(), AstroPixelProcessor.pool1.getCorePoolSize());
	}

	@Test
	@Order(4)
	void busyStateLocksTheActionButtons() throws Exception {
		String[] buttons = {"lights", "master bias", "other processed", "remove light pollution", "add / multiply",
				"modify header", "draw crop", "crop", "start registration", "save registered lights"};
		// Busy is tried first and idle second, so the buttons are left enabled at the end.
		for (boolean busy : new boolean[] {true, false}) {
			SwingUtilities.invokeAndWait(() -> BusyStateSwitcher.switchBusyState(!busy, !busy, !busy, true, busy));
			for (String text : buttons) {
				assertEquals(!busy, find(AstroPixelProcessor.mainFrame, AbstractButton.class, text).isEnabled(), text);
			}
		}
	}

	private static JDialog openSettings() throws Exception {
		// invokeLater returns at once, so the test thread can go on to find the dialog by its
		// reset button's text while the menu click runs on the event thread.
		SwingUtilities.invokeLater(() -> AstroPixelProcessor.preferencesMenuItem.doClick());
		return dialog("RESET to defaults");
	}

	/** clicks the button with the text, or sets the check box to selected when given */
	private static void click(Container root, String text, Boolean selected) throws Exception {
		AbstractButton button = find(root, AbstractButton.class, text);
		assertNotNull(button, text);
		SwingUtilities.invokeAndWait(() -> {
			// A null selection means a plain click; otherwise the box is clicked only when its
			// state differs, so repeating a call changes nothing.
			if (selected == null || button.isSelected() != selected) {
				button.doClick();
			}
		});
	}
}
