/*
 * Drives the console through its static writers with a panel built in the test, checking the time
 * stamp prefix, that replaceLastLine overwrites the line written with an offset, that a burst of
 * 1100 lines is trimmed below the limit and that the continuous log writes one file in the working
 * directory. A second test runs the four console settings tasks on the event thread with no
 * console panel set and checks that a panel ends up as the third tab. Both tests set the static
 * fields of AstroPixelProcessor themselves before anything else is built.
 */
package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console's static writers, its trimming and its continuous log, as the steps use them; the
 * settings dialog's console tasks.
 */
class ConsoleGuiTest {

	@TempDir
	Path dir;

	@Test
	void writersTimestampReplaceTrimAndLog() throws Exception {
		AstroPixelProcessor.consoleEnabled = true;
		AstroPixelProcessor.mainTabs = new JTabbedPane();
		AstroPixelProcessor.mainTabs.addTab("IMAGE VIEWER", new JPanel());
		AstroPixelProcessor.mainTabs.addTab("FRAME LIST", new JPanel());
		// The continuous log file is looked up in this directory at the end of the test.
		SystemSetup.workingDirectory = dir.toFile();
		// 1005 is the line limit the trim check compares against; the later part raises it through
		// maxLines.
		ConsolePanel panel = new ConsolePanel(1005, false, null, false);
		panel.continuousLogCheckBox.setSelected(true);

		ConsolePanel.writeLine("2) CALIBRATE: first");
		ConsolePanel.writeLineAndGetOffset("progress 10%");
		ConsolePanel.replaceLastLine("progress 90%");
		// The written lines show up in the text area only later, so the test polls instead of
		// reading at once.
		waitForText(panel, "progress 90%");
		String text = panel.getConsoleText();
		// (?s) lets .* span the other lines; the pattern requires an hh:mm:ss time stamp and " - "
		// before the message.
		assertTrue(text.matches("(?s).*\\d\\d:\\d\\d:\\d\\d - 2\\) CALIBRATE: first.*"), text);
		assertFalse(text.contains("progress 10%"), text);

		// 1100 lines exceed the 1005 limit, so at least one trim must take place.
		for (int i = 0; i < 1100; i++) {
			ConsolePanel.writeLine("line " + i);
		}
		waitForText(panel, "line 1099");
		// The trim can follow the last line, so half a second passes before the lines are counted.
		Thread.sleep(500);
		assertTrue(panel.textArea.getLineCount() < 1005, "trimmed past maxLines");

		File[] logs = dir.toFile().listFiles((d, name) -> name.startsWith("console-log-"));
		assertTrue(logs.length == 1 && Files.readString(logs[0].toPath()).contains("2) CALIBRATE: first"));

		// lines written while a trim waits in the queue add no second trim: only 1000 lines go
		panel.maxLines = 3000;
		panel.mouseDown = panel.mousePressed = true;
		for (int i = 0; i < 3000; i++) {
			ConsolePanel.writeLine("more " + i);
		}
		ConsolePanel.writeLineAndGetOffset("tail A");
		ConsolePanel.writeLineAndGetOffset("tail B");
		panel.mouseDown = false;
		waitForText(panel, "tail B");
		Thread.sleep(500);
		// Under 1005 earlier lines plus 3002 new ones, less a single trim of 1000, leave about
		// 3000; a second trim would drop the count under 2000.
		assertTrue(panel.textArea.getLineCount() > 2000, "lines left " + panel.textArea.getLineCount());
		panel.close();
	}

	@Test
	void settingsTasksRunWithoutAConsolePanel() throws Exception {
		AstroPixelProcessor.consoleEnabled = true;
		AstroPixelProcessor.consoleSeparate = false;
		AstroPixelProcessor.mainTabs = new JTabbedPane();
		AstroPixelProcessor.mainTabs.addTab("IMAGE VIEWER", new JPanel());
		AstroPixelProcessor.mainTabs.addTab("FRAME LIST", new JPanel());
		// Each task runs on the event thread with consolePanel cleared first, so none of them can
		// rely on an existing panel.
		for (Runnable task : new Runnable[] {new ConsoleTearDownTask(null), new ConsoleTabRemovalTask(null),
				new ReopenConsoleTask(null), new ConsoleRecreateTask(null)}) {
			SwingUtilities.invokeAndWait(() -> {
				// A task that removed the console tab leaves two tabs; one is added back so the
				// next task starts from three.
				if (AstroPixelProcessor.mainTabs.getTabCount() == 2) {
					AstroPixelProcessor.mainTabs.addTab("CONSOLE OUTPUT", new JPanel());
				}
				AstroPixelProcessor.consolePanel = null;
				task.run();
			});
		}
		// This empty task returns only after the events queued before it, including any the tasks
		// posted, have run.
		SwingUtilities.invokeAndWait(() -> {});
		assertSame(AstroPixelProcessor.consolePanel, AstroPixelProcessor.mainTabs.getComponentAt(2));
		AstroPixelProcessor.consolePanel.close();
	}

	/**
	 * Polls every 50 ms for up to 200 rounds, about 10 s, then fails naming the missing text.
	 */
	private static void waitForText(ConsolePanel panel, String text) throws InterruptedException {
		for (int i = 0; i < 200 && !panel.getConsoleText().contains(text); i++) {
			Thread.sleep(50);
		}
		assertTrue(panel.getConsoleText().contains(text), text);
	}
}
