/*
 * Checks the calibrators against results worked out by hand on tiny frames. The cases are each
 * bias, dark and flat combination, the scaled dark curve, a crop window with pedestal and
 * clipping, the dark scale estimate on warm pixels, the pedestal loop driven by evaluatePass,
 * per-colour master statistics and the normalization values. frame() copies rows into a one-band
 * image, and samples() reads the results back.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CalibratorsTest {

	@BeforeAll
	static void quietConsole() {
		AstroPixelProcessor.consoleEnabled = false;
	}

	/** a one-band frame record of the given rows */
	static Object[] frame(int dataType, double[][] rows) {
		BufferedImage image = RawImageLoader.createImage(dataType, rows[0].length, rows.length, 1);
		for (int y = 0; y < rows.length; y++) {
			image.getRaster().setSamples(0, y, rows[0].length, 1, 0, rows[y]);
		}
		Object[] frame = new Object[50];
		frame[1] = image;
		frame[15] = new int[4];
		frame[22] = "no";
		return frame;
	}

	static double[] samples(Object[] frame) {
		Raster r = ((BufferedImage) frame[1]).getRaster();
		return r.getSamples(0, 0, r.getWidth(), r.getHeight(), 0, (double[]) null);
	}

	/**
	 * Calls run on the test thread before get, so the work is finished when get reads the result;
	 * each calibrator type passes as a BiasDarkFlatCalibrator.
	 */
	static Object[] run(BiasDarkFlatCalibrator calibrator) throws Exception {
		calibrator.run();
		return (Object[]) calibrator.get();
	}

	private static final double[][] LIGHT = {{10, 20}, {30, 40}};
	private static final double[][] BIAS = {{1, 2}, {3, 4}};
	private static final double[][] DARK = {{3, 4}, {7, 8}};
	private static final double[][] FLAT = {{2, 4}, {1, 2}};

	private static Object[] flat() {
		Object[] flat = frame(DataBuffer.TYPE_FLOAT, FLAT);
		// Index 5 holds 2, which the flat results below bear out as the flat's scale: each sample
		// becomes light times 2 divided by the flat, for example 30 * 2 / 1 = 60.
		flat[5] = new double[] {2.d};
		return flat;
	}

	@Test
	void everyCalibratorPathGivesTheKnownResult() throws Exception {
		int t = DataBuffer.TYPE_FLOAT;
		assertArrayEquals(new double[] {9, 18, 27, 36},
				samples(run(new BiasCalibrator(frame(t, LIGHT), frame(t, BIAS), false, true, 0, 1, 0, 2, 0, 2))), 1e-6);
		// Bias, then flat: (20 - 2) * 2 / 4 = 9 and (30 - 3) * 2 / 1 = 54.
		assertArrayEquals(new double[] {9, 9, 54, 36}, samples(run(new BiasFlatCalibrator(frame(t, LIGHT),
				frame(t, BIAS), flat(), false, true, 0, 1, 0, 2, 0, 2))), 1e-6);
		assertArrayEquals(new double[] {7, 16, 23, 32}, samples(run(new BiasDarkCalibrator(frame(t, LIGHT),
				frame(t, BIAS), frame(t, DARK), false, null, false, true, 0, 1, 0, 2, 0, 2))), 1e-6);
		// (30 - 7) * 2 / 1 = 46, so the dark-and-flat paths give the same samples with or without
		// a bias.
		assertArrayEquals(new double[] {7, 8, 46, 32}, samples(run(new BiasDarkFlatCalibrator(frame(t, LIGHT),
				frame(t, BIAS), frame(t, DARK), flat(), false, null, false, true, 0, 1, 0, 2, 0, 2))), 1e-6);
		assertArrayEquals(new double[] {7, 16, 23, 32}, samples(run(new DarkCalibrator(frame(t, LIGHT),
				frame(t, DARK), false, true, 0, 1, 0, 2, 0, 2))), 1e-6);
		assertArrayEquals(new double[] {7, 8, 46, 32}, samples(run(new DarkFlatCalibrator(frame(t, LIGHT),
				frame(t, DARK), flat(), false, true, 0, 1, 0, 2, 0, 2))), 1e-6);
		assertArrayEquals(new double[] {10, 10, 60, 40},
				samples(run(new FlatCalibrator(frame(t, LIGHT), flat(), 1))), 1e-6);
	}

	@Test
	void scaledDarkCurrentFollowsTheFittedCurve() throws Exception {
		int t = DataBuffer.TYPE_FLOAT;
		// dark current d = 2, 2, 4, 4; subtracted: bias + 0.5 d + 0.25 d (d - 2 * 1)
		double[] result = samples(run(new BiasDarkCalibrator(frame(t, LIGHT), frame(t, BIAS), frame(t, DARK), true,
				new double[] {0.5, 0.25, 1, 4}, false, true, 0, 1, 0, 2, 0, 2)));
		// For the third sample, 30 - (3 + 0.5 * 4 + 0.25 * 4 * (4 - 2)) = 23; the first two
		// samples have d = 2, so their quadratic term is zero.
		assertArrayEquals(new double[] {8, 17, 23, 32}, result, 1e-6);
	}

	@Test
	void cropWindowPedestalClippingAndSearchPass() throws Exception {
		double[][] light = {{100, 100, 100}, {100, 3, 100}};
		double[][] bias = {{10, 10, 10}, {10, 10, 10}};
		// window x 1..2, y 0..1 of a 16-bit light; pedestal 2/65535 adds 2 counts
		Object[] l = frame(DataBuffer.TYPE_USHORT, light);
		BiasCalibrator search = new BiasCalibrator(l, frame(DataBuffer.TYPE_USHORT, bias), true, false,
				2.d / 65535.d, 65535.d, 1, 3, 0, 2);
		run(search);
		assertEquals(1, search.getPassCount());
		// With the fourth argument false, the light comes back unchanged.
		assertArrayEquals(new double[] {100, 100, 100, 100, 3, 100}, samples(l), 0);
		BiasCalibrator last = new BiasCalibrator(l, frame(DataBuffer.TYPE_USHORT, bias), true, true,
				2.d / 65535.d, 65535.d, 1, 3, 0, 2);
		// Inside the window, 100 - 10 + 2 = 92 and 3 - 10 + 2 = -5, which clips to 0; column 0
		// lies outside the window and keeps 100.
		assertArrayEquals(new double[] {100, 92, 92, 100, 0, 92}, samples(run(last)), 0);
		assertEquals(1, last.getPassCount());
	}

	@Test
	void darkScaleEstimateRemovesTheDarkCurrentOfHotPixels() throws Exception {
		int w = 64;
		double[][] bias = new double[w][w], dark = new double[w][w], light = new double[w][w];
		Random random = new Random(1);
		for (int y = 0; y < w; y++) {
			for (int x = 0; x < w; x++) {
				bias[y][x] = 0.1;
				dark[y][x] = 0.1;
				light[y][x] = 0.15;
				if (x % 4 == 2 && y % 4 == 2) {
					// warm pixels: the light has 0.5 x + 0.2 x^2 of the master's dark current x
					double current = 0.05 + 0.4 * random.nextDouble();
					dark[y][x] += current;
					light[y][x] += 0.5 * current + 0.2 * current * current;
				}
			}
		}
		Object[] l = frame(DataBuffer.TYPE_FLOAT, light);
		Object[] b = frame(DataBuffer.TYPE_FLOAT, bias);
		Object[] d = frame(DataBuffer.TYPE_FLOAT, dark);
		DarkScaleEstimator estimator = new DarkScaleEstimator(b, d, l, new double[] {0.1}, new double[] {0.1},
				new double[] {0.55}, 0.1, 0, 0.1, 0, null);
		estimator.run();
		double[] factors = (double[]) estimator.get();
		// factors[1] recovers the 0.2 planted on the squared dark current.
		assertEquals(0.2, factors[1], 1e-6);
		assertEquals(0.45, factors[3], 1e-9);
		double[] calibrated = samples(run(new BiasDarkCalibrator(l, b, d, true, factors, false, true, 0, 1, 0, w, 0, w)));
		for (double v : calibrated) {
			// Every sample ends at 0.15 - 0.1 = 0.05, which holds at warm pixels only if the
			// fitted curve removes their whole 0.5 x + 0.2 x^2.
			assertEquals(0.05, v, 1e-6);
		}
	}

	@Test
	void pedestalLoopDoublesUntilNothingClipsThenWritesOnce() throws Exception {
		Object[] light = frame(DataBuffer.TYPE_USHORT, new double[][] {{100, 95}, {100, 100}});
		light[2] = "light.fits";
		Object[] bias = frame(DataBuffer.TYPE_USHORT, new double[][] {{100, 100}, {100, 100}});
		bias[40] = new double[] {0.d};
		boolean repeat = true, skipped = false, warning = false;
		double pedestal = 0;
		int counter = 0, passes = 0;
		long count = 0, total = 0;
		while (repeat) {
			BiasCalibrator c = new BiasCalibrator(light, bias, true, skipped, pedestal, 65535.d, 0, 2, 0, 2);
			run(c);
			passes++;
			// evaluatePass returns its state as an array, unpacked by index below; the loop ends
			// when it returns repeat as false.
			Object[] r = CalibrationIterator.evaluatePass(light, bias, repeat, true, counter, c.getPassCount(),
					pedestal, skipped, false, warning, count, total);
			repeat = (Boolean) r[0];
			pedestal = (Double) r[1];
			skipped = (Boolean) r[2];
			count = (Long) r[3];
			total = (Long) r[4];
			warning = (Boolean) r[5];
			counter = (Integer) r[6];
		}
		// pedestal 0 clips one sample, then 1, 2, 4 and 8 counts: 8 is the first that does not clip
		assertEquals(8.d / 65535.d, pedestal, 1e-12);
		// 95 - 100 + p stays at or above zero only from p = 5 on, so the doubling stops at 8; the
		// six passes are the five pedestals tried plus the one that writes.
		assertEquals(6, passes);
		assertEquals(1, count);
		assertEquals(4, total);
		assertEquals(false, warning);
		// Only the final pass changed the light: 100 - 100 + 8 = 8 and 95 - 100 + 8 = 3.
		assertArrayEquals(new double[] {8, 3, 8, 8}, samples(light), 0);
	}

	@Test
	void masterStatisticsPerCfaColourOfAMosaic() throws Exception {
		// sample x * x + 10 y of a 3 x 3 RGGB mosaic: red 0, 4, 20, 24; green 1, 10, 14, 21; blue 11
		double[][] rows = new double[3][3];
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 3; x++) {
				rows[y][x] = x * x + 10 * y;
			}
		}
		BiasStatisticsTask task = new BiasStatisticsTask(frame(DataBuffer.TYPE_USHORT, rows), "yes", "RGGB");
		task.run();
		Object[][] result = (Object[][]) task.get();
		assertEquals(3, result.length);
		// Each row holds the colour, median, scaled median absolute deviation and maximum. Red 0,
		// 4, 20, 24 has median 12, deviations 12, 8, 8, 12 with median 10, and maximum 24.
		assertArrayEquals(new Object[] {"red", 12.d, 10 * ArrayStatistics.MAD_TO_SIGMA, 24.d}, result[0]);
		// Green 1, 10, 14, 21 has median 12 and deviations 11, 2, 2, 9, whose median is 5.5.
		assertArrayEquals(new Object[] {"green", 12.d, 5.5 * ArrayStatistics.MAD_TO_SIGMA, 21.d}, result[1]);
		assertArrayEquals(new Object[] {"blue", 11.d, 0.d, 11.d}, result[2]);
	}

	@Test
	void normalizationValuesOfStep5() {
		int w = 200;
		double[][] rows = new double[w][w];
		Random random = new Random(7);
		for (int y = 0; y < w; y++) {
			for (int x = 0; x < w; x++) {
				rows[y][x] = 6553.5 + 65.535 * random.nextGaussian() + 1310.7 * x / w;
			}
		}
		// background 0.1 plus a ramp up to 0.02 and noise 0.001: the ramp's median is 0.01 and its
		// median absolute deviation 0.005
		double[] v = ProcessingTask.normalizationValues(frame(DataBuffer.TYPE_FLOAT, rows));
		Object[] ushort = frame(DataBuffer.TYPE_USHORT, rows);
		// 0.11 is the 0.1 background plus the ramp's 0.01 median.
		assertEquals(0.11, v[ProcessingTask.BACKGROUND], 0.0005);
		assertEquals(0.001, v[ProcessingTask.NOISE], 0.0001);
		// 0.0074 is about 1.48 times the ramp's 0.005 deviation, the factor that turns a median
		// absolute deviation of normal data into a standard deviation.
		assertEquals(0.0074, v[ProcessingTask.DISPERSION], 0.0003);
		// SNR is checked against v[1] and v[2] to within 1e-9, so it is derived from those two
		// values.
		assertEquals(Math.sqrt(v[1] * v[1] - v[2] * v[2]) / v[2], v[ProcessingTask.SNR], 1e-9);
		// The 16-bit frame stores its samples as integers, yet its background agrees with the
		// float frame's to within 1e-4.
		assertEquals(v[0], ProcessingTask.normalizationValues(ushort)[0], 1e-4);
	}
}
