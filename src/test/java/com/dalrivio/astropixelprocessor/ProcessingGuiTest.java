/*
 * Starts the whole program once, writes 64 by 48 FITS masters and lights built from known bias,
 * dark and flat patterns, opens them through FileLoadWorker and then presses run and the normalize
 * toggle as a user would. The lights are the dark level plus signal times flat over the flat's
 * median, so a correct calibration returns the signal, which checkCalibrated compares pixel by
 * pixel. Later runs use the flat alone with hot pixel correction and a master flat of the wrong
 * size, answering the dialogs each run opens. Runs are counted by the "processing finished" lines
 * in the console.
 */
package com.dalrivio.astropixelprocessor;

import static com.dalrivio.astropixelprocessor.GuiTests.startProgram;
import static com.dalrivio.astropixelprocessor.GuiTests.click;
import static com.dalrivio.astropixelprocessor.GuiTests.dialog;
import static com.dalrivio.astropixelprocessor.GuiTests.titled;
import static com.dalrivio.astropixelprocessor.GuiTests.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.AppPreferences;
import unnamed.ArrayStatistics;
import unnamed.FileLoadWorker;
import unnamed.FrameWriter;
import unnamed.RawImageLoader;

/**
 * Run and the normalize toggle as a user drives them: two 16-bit FITS lights made of a known
 * bias, dark and flat pattern, opened with their masters. Needs a display (xvfb-run).
 */
class ProcessingGuiTest {

	@TempDir
	static Path dir;

	private static final int W = 64, H = 48;

	@BeforeAll
	static void start() throws Exception {
		startProgram();
	}

	private static double signal(int light, int x, int y) {
		// The signal rises by 300 per light, 20 per column and 10 per row; light 0 at (0,0) is
		// 2000.
		return 2000 + 300 * light + 20 * x + 10 * y;
	}

	private static double flat(int x, int y) {
		// A dome with 30000 at the centre (32,24) and 30000 - 4096 - 2304 = 23600 at (0,0).
		return 30000 - 4 * (x - W / 2) * (x - W / 2) - 4 * (y - H / 2) * (y - H / 2);
	}

	private static File write(String name, java.util.function.IntBinaryOperator value) throws Exception {
		return write(name, W, H, value);
	}

	private static File write(String name, int w, int h, java.util.function.IntBinaryOperator value) throws Exception {
		// A one-band 16-bit image goes in slot 1 with "no" in slot 22 and is written as a 16-bit
		// file.
		BufferedImage image = RawImageLoader.createImage(DataBuffer.TYPE_USHORT, w, h, 1);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				image.getRaster().setSample(x, y, 0, value.applyAsInt(x, y));
			}
		}
		Object[] frame = new Object[50];
		frame[1] = image;
		frame[22] = "no";
		File file = dir.resolve(name).toFile();
		FrameWriter.write(frame, file, 16, null);
		return file;
	}

	private static void open(String command, File... files) throws Exception {
		int rows = AppPreferences.frameList.size();
		// The worker loads in the background, so the helper waits until the frame list has grown
		// by the number of files.
		new FileLoadWorker(files, command, false, null).execute();
		waitFor(() -> AppPreferences.frameList.size() == rows + files.length);
	}

	private static long finishedRuns() {
		// Limit -1 keeps trailing empty pieces, so n occurrences give n + 1 pieces even when the
		// text ends with the phrase.
		return AstroPixelProcessor.consolePanel.getConsoleText().split("processing finished", -1).length - 1;
	}

	/** the saved calibrated light equals the light's signal; the hot pixels lie near it */
	private static void checkCalibrated(int light, int[][] hot) throws Exception {
		// The saved light is read back with values scaled by 1/65535, so the expected signal and
		// tolerance are divided the same way.
		Object[] calibrated = RawImageLoader.load(dir.resolve("light" + light + "-calibrated.fits").toFile(),
				"from file", false);
		Raster r = ((BufferedImage) calibrated[1]).getRaster();
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				int px = x, py = y;
				boolean defect = Arrays.stream(hot).anyMatch(p -> p[0] == px && p[1] == py);
				// Tolerance is 2 counts, widened to 50 at the hot pixels themselves.
				assertEquals(signal(light, x, y) / 65535, r.getSampleDouble(x, y, 0), (defect ? 50.0 : 2.0) / 65535);
			}
		}
	}

	@Test
	void runCalibratesAndNormalizesTheLightsAndTheToggleRedoesStep5() throws Exception {
		// Calibrated lights are read back from this directory by checkCalibrated.
		AppPreferences.workingDirectory = dir.toFile();
		AppPreferences.workingDirectorySet = true;
		// the flat's median, so that the lights carry exactly the flat pattern FlatNormalizer divides out
		double[] counts = new double[W * H];
		for (int i = 0; i < counts.length; i++) {
			// Cast to int as in the written master flat, so m is the median of the stored values.
			counts[i] = (int) flat(i % W, i / W);
		}
		double m = ArrayStatistics.median(counts);
		// Bias alternates 300 and 301 by row and dark runs 320 to 324 by column; the lights carry
		// the same dark level.
		open("OpenMasterBiass", write("bias.fits", (x, y) -> 300 + y % 2));
		open("OpenMasterDark", write("dark.fits", (x, y) -> 320 + x % 5));
		open("OpenMasterFlat", write("flat.fits", (x, y) -> (int) flat(x, y)));
		open("OpenLights", write("light0.fits", (x, y) -> (int) Math.round(320 + x % 5 + signal(0, x, y) * flat(x, y) / m)),
				write("light1.fits", (x, y) -> (int) Math.round(320 + x % 5 + signal(1, x, y) * flat(x, y) / m)));
		click(AstroPixelProcessor.mainFrame, "run");
		waitFor(() -> AppPreferences.normalizeResult != null && !AppPreferences.processingRunning);
		waitFor(() -> AstroPixelProcessor.consolePanel.getConsoleText().contains("processing finished"));
		String text = AstroPixelProcessor.consolePanel.getConsoleText();
		assertTrue(text.contains("2) CALIBRATE: light frame 1 of 2: light0.fits"), text);
		assertTrue(text.contains("2) CALIBRATE: light frame 2 of 2: light1.fits"), text);
		for (Object[] row : AppPreferences.resultTable) {
			// With normalization on, none of columns 7 to 10 may hold the placeholder "-".
			for (int c = 7; c <= 10; c++) {
				assertNotEquals("-", row[c]);
			}
		}
		// each calibrated light is saved at the end of step 2 without the intermediate passes
		for (int light = 0; light < 2; light++) {
			checkCalibrated(light, new int[0][]);
		}

		// closing the dialog is a No: the toggle goes back and the results stay
		SwingUtilities.invokeLater(() -> AstroPixelProcessor.normalizeToggle.doClick());
		JDialog ask = dialog("Yes");
		// A WINDOW_CLOSING event imitates the window's close button rather than a button press.
		SwingUtilities.invokeLater(() -> ask.dispatchEvent(new WindowEvent(ask, WindowEvent.WINDOW_CLOSING)));
		waitFor(() -> !ask.isShowing());
		// The empty task flushes the events queued by the closing before the toggle is read.
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(AstroPixelProcessor.normalizeToggle.isSelected());
		assertNotNull(AppPreferences.normalizeResult);

		// the toggle asks; Yes discards the 5) NORMALIZE results and runs again without step 5
		SwingUtilities.invokeLater(() -> AstroPixelProcessor.normalizeToggle.doClick());
		click(dialog("Yes"), "Yes");
		// The second finished line marks the rerun that Yes started.
		waitFor(() -> finishedRuns() == 2 && !AppPreferences.processingRunning);
		assertNull(AppPreferences.normalizeResult);
		for (Object[] row : AppPreferences.resultTable) {
			for (int c = 7; c <= 10; c++) {
				assertEquals("-", row[c]);
			}
		}

		// flat only with hot pixel correction: the saved light is flat fielded and corrected
		for (Object[] row : AppPreferences.frameList) {
			// Column 0 becomes true for master flat rows and false for the others, and every
			// result row is set false.
			row[0] = "MasterFlat".equals(row[1]);
		}
		for (Object[] row : AppPreferences.resultTable) {
			row[0] = false;
		}
		int[][] hot = {{12, 12}, {30, 20}, {44, 30}};
		// light2 has no dark level, matching the flat-only calibration, and gets 20000 extra
		// counts at the three hot pixels.
		open("OpenLights", write("light2.fits", (x, y) -> (int) Math.round(signal(2, x, y) * flat(x, y) / m)
				+ (Arrays.stream(hot).anyMatch(p -> p[0] == x && p[1] == y) ? 20000 : 0)));
		SwingUtilities.invokeAndWait(() -> {
			AstroPixelProcessor.hotPixelCheckBox.setSelected(true);
			// The toggle was left off by the Yes above, so this click turns normalization back on
			// before the run.
			AstroPixelProcessor.normalizeToggle.doClick();
		});
		click(AstroPixelProcessor.mainFrame, "run");
		// The third finished line together with fresh normalize results marks the end of this run.
		waitFor(() -> finishedRuns() == 3 && AppPreferences.normalizeResult != null);
		checkCalibrated(2, hot);

		// a master flat of another size: each light gets the calibration's warning
		for (Object[] row : AppPreferences.frameList) {
			// The selection is inverted: every row but the master flats opened so far.
			row[0] = !"MasterFlat".equals(row[1]);
		}
		// A flat of constant 30000 at 32 by 24, half the lights' size in each direction.
		open("OpenMasterFlat", write("small-flat.fits", W / 2, H / 2, (x, y) -> 30000));
		// The old result is kept so the end can wait for a different object.
		Object second = AppPreferences.normalizeResult;
		click(AstroPixelProcessor.mainFrame, "run");
		// Three lights give three warnings, each closed with OK before the next is awaited.
		for (int light = 0; light < 3; light++) {
			waitFor(() -> titled("Warning!") != null);
			JDialog warning = titled("Warning!");
			click(warning, "OK");
			waitFor(() -> !warning.isShowing());
		}
		waitFor(() -> AppPreferences.normalizeResult != second && !AppPreferences.processingRunning);
	}
}
