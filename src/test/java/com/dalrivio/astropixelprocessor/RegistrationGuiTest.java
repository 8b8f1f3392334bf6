/*
 * Writes three 400 by 300 FITS lights of one synthetic star field, the first unmoved and the
 * others rotated and shifted by the amounts in SHIFTS, and drives star analysis, registration,
 * cancellation and saving through the main window. It compares the shifts the program reports with
 * SHIFTS and, after saving as 16-bit TIFF, checks that star centroids in each registered light
 * match the reference within 0.1 pixel. Both the field and the noise are seeded, so every run sees
 * the same images.
 */
package com.dalrivio.astropixelprocessor;

import static com.dalrivio.astropixelprocessor.GuiTests.startProgram;
import static com.dalrivio.astropixelprocessor.GuiTests.click;
import static com.dalrivio.astropixelprocessor.GuiTests.dialog;
import static com.dalrivio.astropixelprocessor.GuiTests.find;
import static com.dalrivio.astropixelprocessor.GuiTests.titled;
import static com.dalrivio.astropixelprocessor.GuiTests.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.file.Path;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.AppPreferences;
import unnamed.FileLoadWorker;
import unnamed.FrameWriter;
import unnamed.RawImageLoader;
import unnamed.RegisterSavePanel;

/**
 * Star analysis, registration and saving as a user drives them: three 16-bit FITS lights of one
 * star field, shifted and rotated by known amounts. Needs a display (xvfb-run).
 */
class RegistrationGuiTest {

	@TempDir
	static Path dir;

	/**
	 * Rows hold the x shift, y shift and rotation in degrees; row 0 is the reference.
	 */
	private static final double[][] SHIFTS = {{0, 0, 0}, {15.3, -8.6, 0.8}, {-22.1, 11.4, -1.2}};
	/**
	 * Filled in the test with 50 stars: x, y and peak above the background.
	 */
	private static final double[][] FIELD = new double[50][];

	@BeforeAll
	static void start() throws Exception {
		startProgram();
	}

	/** the field rotated (degrees) about the centre and shifted, Gaussian stars on 1500 with noise 12 */
	private static File light(int k) throws Exception {
		BufferedImage image = RawImageLoader.createImage(DataBuffer.TYPE_USHORT, 400, 300, 1);
		WritableRaster r = image.getRaster();
		// Each star is rotated about the image centre (199.5, 149.5), then shifted.
		double a = Math.toRadians(SHIFTS[k][2]), c = Math.cos(a), s = Math.sin(a);
		// Seeded by k, so each light has its own fixed noise.
		Random random = new Random(k);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 400; x++) {
				double v = 1500 + 12 * random.nextGaussian();
				for (double[] f : FIELD) {
					double px = 199.5 + c * (f[0] - 199.5) - s * (f[1] - 149.5) + SHIFTS[k][0];
					double py = 149.5 + s * (f[0] - 199.5) + c * (f[1] - 149.5) + SHIFTS[k][1];
					double d2 = (x - px) * (x - px) + (y - py) * (y - py);
					// exp(-d2 / 5.12) is a Gaussian with sigma 1.6 pixels; terms beyond d2 of 200,
					// about 14 pixels, are dropped.
					v += d2 < 200 ? f[2] * Math.exp(-d2 / 5.12) : 0;
				}
				r.setSample(x, y, 0, (int) Math.round(v));
			}
		}
		Object[] frame = new Object[50];
		frame[1] = image;
		frame[22] = "no";
		File file = dir.resolve("light" + k + ".fits").toFile();
		FrameWriter.write(frame, file, 16, null);
		return file;
	}

	@Test
	void analysesRegistersCancelsAndSavesTheLights() throws Exception {
		Random random = new Random(7);
		for (int i = 0; i < FIELD.length; i++) {
			// Stars lie at least 20 pixels inside each edge, with peaks from 400 to 20400.
			FIELD[i] = new double[] {20 + random.nextDouble() * 360, 20 + random.nextDouble() * 260, 400 + random.nextDouble() * 20000};
		}
		AppPreferences.workingDirectory = dir.toFile();
		AppPreferences.workingDirectorySet = true;
		// Waits on resultTable, which must reach three rows once all lights are loaded.
		new FileLoadWorker(new File[] {light(0), light(1), light(2)}, "OpenLights", false, null).execute();
		waitFor(() -> AppPreferences.resultTable != null && AppPreferences.resultTable.length == 3);

		// dynamic distortion correction takes long enough to cancel it
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.dynamicDistortionBox.setSelected(true));
		click(AstroPixelProcessor.mainFrame, "start registration");
		// Cancel is pressed only after DDC has started, so it hits the running registration.
		waitFor(() -> console().contains("DDC: starting"));
		click(titled("4) REGISTER"), "Cancel");
		waitFor(() -> console().contains("4) REGISTER: registration was cancelled"));
		// Light 1 must not be marked as registered after the cancel.
		assertTrue(!((String) AppPreferences.resultTable[1][1]).contains(" REG"));

		// saving unregistered lights warns, submits no save task and leaves the busy state
		SwingUtilities.invokeLater(find(AstroPixelProcessor.mainFrame, AbstractButton.class, "save registered lights")::doClick);
		click(dialog("OK"), "OK");
		// Flushes queued events before applicationIdle is read.
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(!console().contains("saving registered frames with settings") && AppPreferences.applicationIdle, console());

		// calibrated projective without distortion correction or model: OK in its warning registers projective
		SwingUtilities.invokeAndWait(() -> {
			AstroPixelProcessor.dynamicDistortionBox.setSelected(false);
			// Index 1 selects the model whose warning is answered with OK; the console must then
			// show plain projective.
			AstroPixelProcessor.projectionModelCombo.setSelectedIndex(1);
		});
		SwingUtilities.invokeLater(find(AstroPixelProcessor.mainFrame, AbstractButton.class, "start registration")::doClick);
		click(dialog("OK"), "OK");
		// The last row marked STAR REG and the all-results line together mark the end of
		// registration.
		waitFor(() -> ((String) AppPreferences.resultTable[2][1]).endsWith(" STAR REG")
				&& console().contains("4) REGISTER: received all results"));
		String text = console();
		assertTrue(text.contains("projection: projective") && !text.contains("projection: calibrated projective"), text);
		assertTrue(text.contains("3) ANALYSE STARS: light1.fits: "), text);
		for (int k = 1; k < 3; k++) {
			Object[] row = AppPreferences.resultTable[k];
			// The text after " -- " in column 11 starts with the x and y shift, each to lie within
			// 0.05 pixel of SHIFTS.
			String[] shift = ((String) row[11]).split(" -- ")[1].split(" ");
			assertEquals(SHIFTS[k][0], Double.parseDouble(shift[0]), 0.05);
			assertEquals(SHIFTS[k][1], Double.parseDouble(shift[1]), 0.05);
			assertTrue(Double.parseDouble((String) row[14]) < 0.1, (String) row[14]);
			// The second token of column 6 must be at least 40, out of 50 stars drawn.
			assertTrue(Integer.parseInt(((String) row[6]).split(" ")[1]) >= 40, (String) row[6]);
			// The rotation is logged with the program's decimalFormat, so the expected text uses
			// the same format.
			assertTrue(text.contains("light" + k + ".fits: ") && text.contains("rotation "
					+ AstroPixelProcessor.decimalFormat.format(SHIFTS[k][2]) + " deg"), text);
		}

		// saved as 16-bit TIFF, the stars lie where the reference has them
		File out = dir.resolve("registered").toFile();
		out.mkdir();
		// Registered files are saved into this directory, set through the save panel's static
		// field.
		RegisterSavePanel.saveDirectory = out;
		SwingUtilities.invokeAndWait(() -> {
			AstroPixelProcessor.outputFormatCombo.setSelectedItem("TIFF");
			AstroPixelProcessor.bitDepthCombo.setSelectedItem("16-bit");
		});
		click(AstroPixelProcessor.mainFrame, "save registered lights");
		waitFor(() -> console().contains("4) REGISTER: saved 3 of 3 registered lights"));
		Raster[] saved = new Raster[3];
		for (int k = 0; k < 3; k++) {
			// Each file is read back as <light>-registered.tif and must hold 16-bit samples.
			saved[k] = ((BufferedImage) RawImageLoader.load(new File(out, "light" + k + "-registered.tif"), "RGGB", false)[1]).getRaster();
			assertEquals(DataBuffer.TYPE_USHORT, saved[k].getDataBuffer().getDataType());
		}
		for (double[] f : FIELD) {
			// Stars within 40 pixels of an edge are skipped: a 1.2 degree rotation moves a point
			// by about 4 pixels at most and shifts reach 22.1, so kept stars and their 11 by 11
			// window stay inside every light.
			if (f[0] < 40 || f[0] > 360 || f[1] < 40 || f[1] > 260) {
				continue;
			}
			double[] reference = centroid(saved[0], f);
			for (int k = 1; k < 3; k++) {
				double[] c = centroid(saved[k], f);
				assertEquals(reference[0], c[0], 0.1);
				assertEquals(reference[1], c[1], 0.1);
			}
		}
	}

	private static double[] centroid(Raster r, double[] star) {
		double sw = 0, sx = 0, sy = 0;
		// An 11 by 11 window around the star's reference position.
		for (int y = (int) star[1] - 5; y <= (int) star[1] + 5; y++) {
			for (int x = (int) star[0] - 5; x <= (int) star[0] + 5; x++) {
				// Weights are counts above 1550, the 1500 background plus about four noise sigmas,
				// so noise adds little to the centroid.
				double w = Math.max(0, r.getSampleDouble(x, y, 0) - 1550);
				sw += w;
				sx += w * x;
				sy += w * y;
			}
		}
		return new double[] {sx / sw, sy / sw};
	}

	private static String console() {
		return AstroPixelProcessor.consolePanel.getConsoleText();
	}
}
