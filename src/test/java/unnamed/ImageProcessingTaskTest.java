/*
 * Tests the background and colour tools of ImageProcessingTask on synthetic 64×64 frames: gradient
 * removal through a full task run that writes a -lp file, background calibration, star colour
 * calibration, the refusal of the colour tool on a mono file, and vignetting removal. frame()
 * builds each image from a per-band level, a column gradient, one Gaussian star at (20,40) and
 * seeded noise. median() reads back whole blocks of columns, so results are judged by robust
 * statistics rather than by single pixels.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.HeadlessException;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.Random;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageProcessingTaskTest {

	@TempDir
	Path dir;

	/**
	 * Seeded so the noise, and with it the medians asserted below, repeats on every run. JUnit
	 * creates a new instance, and so a new generator, for each test.
	 */
	private final Random random = new Random(1);

	@BeforeEach
	void workingDirectory() {
		// Resets statics that other test classes also assign, so each test starts from the same
		// values.
		AstroPixelProcessor.consoleEnabled = false;
		AppPreferences.workingDirectory = dir.toFile();
		AstroPixelProcessor.demosaicPatternBox = new JComboBox<Object>(new Object[] {"from file"});
		AstroPixelProcessor.forceCfaBox = new JCheckBox();
	}

	/** a frame of background level + gradient * x + star (Gaussian at 20,40) + noise, per band */
	static Object[] frame(int type, int bands, double[] level, double gradient, double[] star, double noise, Random random) {
		Object[] f = new Object[50];
		f[0] = "light.fits";
		f[1] = RawImageLoader.createImage(type, 64, 64, bands);
		f[15] = new int[4];
		f[22] = "no";
		WritableRaster r = ((BufferedImage) f[1]).getRaster();
		for (int b = 0; b < bands; b++) {
			for (int y = 0; y < 64; y++) {
				for (int x = 0; x < 64; x++) {
					// Squared distance from the star centre. With the divisor 3 the star falls to
					// e^-1 of its peak at about 1.7 pixels, so almost all of its flux lies inside
					// the 9×9 box summed in the star colour test.
					double d2 = (x - 20) * (x - 20) + (y - 40) * (y - 40);
					r.setSample(x, y, b, level[b] + gradient * x + star[b] * Math.exp(-d2 / 3.d) + noise * random.nextGaussian());
				}
			}
		}
		return f;
	}

	/** median of a block of columns of a band */
	static double median(Raster r, int band, int x0, int x1) {
		// Columns x0 to x1-1 over every row, so median(r, b, 0, 16) covers the leftmost 16
		// columns.
		double[] v = r.getSamples(x0, 0, x1 - x0, r.getHeight(), band, (double[]) null);
		return ArrayStatistics.median(v);
	}

	@Test
	void lightPollutionOfAChosenFileIsRemovedAndWritten() throws Exception {
		Object[] light = frame(DataBuffer.TYPE_USHORT, 3, new double[] {1000, 1200, 900}, 8, new double[] {5000, 5000, 5000}, 10, random);
		File file = dir.resolve("light.fits").toFile();
		FrameWriter.write(light, file, 16, null);
		// doInBackground is called directly on the test thread, so the task runs synchronously and
		// its output file exists when it returns.
		ImageProcessingTask task = new ImageProcessingTask(new ProcessingPanel(), file, null, "Remove Light Pollution/ Gradients Task", 0);
		task.doInBackground();
		// The output name is the input name with -lp appended.
		Raster r = ((BufferedImage) RawImageLoader.load(dir.resolve("light-lp.fits").toFile(), null, false)[1]).getRaster();
		double left = median(r, 0, 0, 16);
		for (int b = 0; b < 3; b++) {
			// the gradient of 8 per column (384 between the two sides) is gone, and the bands meet
			assertEquals(0, median(r, b, 0, 16) - median(r, b, 48, 64), 5);
			assertEquals(left, median(r, b, 0, 16), 5);
		}
	}

	@Test
	void backgroundCalibrationEqualsTheBandBackgrounds() {
		// Band levels 1000, 1300 and 800 average to 1033.3, and the test expects every band's
		// median to move to that mean.
		Object[] f = frame(DataBuffer.TYPE_FLOAT, 3, new double[] {1000, 1300, 800}, 0, new double[] {3000, 3000, 3000}, 5, random);
		Object[] out = ImageProcessingTask.calibrateBackground(f);
		Raster r = ((BufferedImage) out[1]).getRaster();
		assertEquals(1033.3, median(r, 0, 0, 64), 2);
		assertEquals(1033.3, median(r, 1, 0, 64), 2);
		assertEquals(1033.3, median(r, 2, 0, 64), 2);
		// The resulting band backgrounds are also left in slot 30.
		assertArrayEquals(new double[] {1033.3, 1033.3, 1033.3}, (double[]) out[30], 2);
	}

	@Test
	void starColorCalibrationMakesTheStarWhite() {
		// The star is 8000, 4000 and 2000 over equal backgrounds, so red/green must go from 2 to 1
		// and blue/green from 0.5 to 1, each within 3%.
		Object[] f = frame(DataBuffer.TYPE_FLOAT, 3, new double[] {1000, 1000, 1000}, 0, new double[] {8000, 4000, 2000}, 5, random);
		// calibrateStarColor is given the band backgrounds in slot 30, where calibrateBackground
		// leaves them.
		f[30] = new double[] {1000, 1000, 1000};
		Raster r = ((BufferedImage) ImageProcessingTask.calibrateStarColor(f)[1]).getRaster();
		double[] flux = new double[3];
		for (int b = 0; b < 3; b++) {
			for (int y = 36; y <= 44; y++) {
				for (int x = 16; x <= 24; x++) {
					// Star flux summed over a 9×9 box, with the 1000 background taken off each
					// sample.
					flux[b] += r.getSampleDouble(x, y, b) - 1000;
				}
			}
		}
		assertEquals(1, flux[0] / flux[1], 0.03);
		assertEquals(1, flux[2] / flux[1], 0.03);
	}

	@Test
	void starColorCalibrationOfAMonoFileShowsTheWarningAndWritesNothing() throws Exception {
		File file = dir.resolve("mono.fits").toFile();
		FrameWriter.write(frame(DataBuffer.TYPE_USHORT, 1, new double[] {1000}, 0, new double[] {3000}, 5, random), file, 16, null);
		ImageProcessingTask task = new ImageProcessingTask(new ProcessingPanel(), file, null, "Star Color Calibration Task", 0);
		// headless, the warning dialog of requireRgb can only fail to open
		InvocationTargetException e = assertThrows(InvocationTargetException.class, task::doInBackground);
		assertInstanceOf(HeadlessException.class, e.getCause());
		// The refused colour tool leaves no file with its suffixes behind.
		assertFalse(dir.resolve("mono-bg-scc.fits").toFile().exists());
	}

	@Test
	void vignettingIsFlattened() {
		// An empty single-band float frame, filled below by hand.
		Object[] f = frame(DataBuffer.TYPE_FLOAT, 1, new double[] {0}, 0, new double[] {0}, 0, random);
		WritableRaster r = ((BufferedImage) f[1]).getRaster();
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				// Element 1 of radialTerms is used as the squared radius, so the frame is 1000 at
				// r2 = 0 and 700 at r2 = 1, plus noise of 5.
				double r2 = ImageProcessingTask.radialTerms(x + 0.5, y + 0.5, 64, 64, 1)[1];
				r.setSample(x, y, 0, 1000 * (1 - 0.3 * r2) + 5 * random.nextGaussian());
			}
		}
		Raster out = ((BufferedImage) ImageProcessingTask.removeVignetting(f, 1)[1]).getRaster();
		// A central 16×16 block and the top-left 8×8 corner must both come back to the undimmed
		// 1000 within 5.
		double centre = ArrayStatistics.median(out.getSamples(24, 24, 16, 16, 0, (double[]) null));
		double corner = ArrayStatistics.median(out.getSamples(0, 0, 8, 8, 0, (double[]) null));
		assertEquals(1000, centre, 5);
		assertEquals(1000, corner, 5);
	}

}
