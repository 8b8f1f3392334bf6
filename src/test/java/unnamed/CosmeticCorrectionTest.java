package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each corrector on a frame of background 0.1 with noise 0.001 and planted defects: the defects
 * end near their neighbours and the samples away from them stay as they were.
 */
class CosmeticCorrectionTest {

	@BeforeAll
	static void quietConsole() {
		AstroPixelProcessor.consoleEnabled = false;
	}

	private static final int W = 128, H = 128;

	/** mono: 1 band; cfa: 3 bands with each sample in the band of its RGGB colour, 0 elsewhere */
	private static Object[] frame(boolean cfa) {
		return frame(cfa, H);
	}

	private static Object[] frame(boolean cfa, int h) {
		BufferedImage image = RawImageLoader.createImage(DataBuffer.TYPE_FLOAT, W, h, cfa ? 3 : 1);
		Random random = new Random(3);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < W; x++) {
				int band = cfa ? BiasStatisticsTask.cfaColour("RGGB", x, y) : 0;
				image.getRaster().setSample(x, y, band, 0.1 + 0.001 * random.nextGaussian());
			}
		}
		Object[] frame = new Object[50];
		frame[1] = image;
		frame[22] = cfa ? "RGGB" : "no";
		return frame;
	}

	private static double mosaic(Object[] frame, int x, int y) {
		WritableRaster r = ((BufferedImage) frame[1]).getRaster();
		double sum = 0;
		for (int b = 0; b < r.getNumBands(); b++) {
			sum += r.getSampleDouble(x, y, b);
		}
		return sum;
	}

	private static void add(Object[] frame, int x, int y, double value) {
		WritableRaster r = ((BufferedImage) frame[1]).getRaster();
		int band = r.getNumBands() == 1 ? 0 : BiasStatisticsTask.cfaColour("RGGB", x, y);
		r.setSample(x, y, band, r.getSampleDouble(x, y, band) + value);
	}

	/** defects corrected to within 0.006 of the background; clean samples untouched */
	private static void check(Object[] before, Object[] after, boolean[][] defect) {
		for (int y = 2; y < H - 2; y++) {
			for (int x = 0; x < W; x++) {
				if (defect[y][x]) {
					assertEquals(0.1, mosaic(after, x, y), 0.006, "defect " + x + "," + y);
				} else if (!(defect[y][Math.max(0, x - 2)] || defect[y][Math.min(W - 1, x + 2)])) {
					assertEquals(mosaic(before, x, y), mosaic(after, x, y), 0, "clean " + x + "," + y);
				}
			}
		}
	}

	private static Object[] copy(Object[] frame) {
		Object[] c = frame.clone();
		BufferedImage image = (BufferedImage) frame[1];
		c[1] = new BufferedImage(image.getColorModel(), image.copyData(null), false, null);
		return c;
	}

	private static void columns(boolean cfa, boolean hot) throws Exception {
		Object[] frame = frame(cfa);
		boolean[][] defect = new boolean[H][W];
		// two columns give 16 column parts, so a second pass scans the corrected frame
		for (int y = 0; y < H; y++) {
			for (int x : new int[] {50, 81}) {
				add(frame, x, y, hot ? 0.05 : -0.05);
				defect[y][x] = true;
			}
		}
		Object[] before = copy(frame);
		Object[] after = hot ? (Object[]) new CosmeticHotColumnCorrector(frame, 5f).doInBackground()
				: (Object[]) new CosmeticColdColumnCorrector(frame, 5f).doInBackground();
		assertSame(frame, after);
		check(before, after, defect);
	}

	/** a hot and a cold column 10 apart: each column corrector replaces its own column only */
	@Test
	void hotAndColdColumnsMono() throws Exception {
		for (boolean hot : new boolean[] {true, false}) {
			Object[] frame = frame(false);
			boolean[][] defect = new boolean[H][W];
			for (int y = 0; y < H; y++) {
				add(frame, 40, y, 0.05);
				add(frame, 50, y, -0.05);
				defect[y][hot ? 40 : 50] = true;
			}
			Object[] before = copy(frame);
			Object[] after = hot ? (Object[]) new CosmeticHotColumnCorrector(frame, 5f).doInBackground()
					: (Object[]) new CosmeticColdColumnCorrector(frame, 5f).doInBackground();
			check(before, after, defect);
		}
	}

	private static void pixels(boolean cfa) throws Exception {
		Object[] frame = frame(cfa);
		boolean[][] defect = new boolean[H][W];
		int[][] hot = {{20, 20}, {33, 71}, {90, 45}, {100, 80}, {64, 12}};
		for (int[] p : hot) {
			add(frame, p[0], p[1], 0.5);
			defect[p[1]][p[0]] = true;
		}
		Object[] before = copy(frame);
		Object[] after = (Object[]) new CosmeticHotPixelCorrector(frame, 6f).doInBackground();
		check(before, after, defect);
	}

	/** height 150: a hot pixel in the rows past the last full 32-row strip is corrected, mono and CFA */
	@Test
	void hotPixelBelowTheLastFullStrip() throws Exception {
		for (boolean cfa : new boolean[] {false, true}) {
			Object[] frame = frame(cfa, 150);
			add(frame, 60, 140, 0.5);
			new CosmeticHotPixelCorrector(frame, 6f).doInBackground();
			assertEquals(0.1, mosaic(frame, 60, 140), 0.006, cfa ? "cfa" : "mono");
		}
	}

	@Test
	void hotColumnMono() throws Exception {
		columns(false, true);
	}

	@Test
	void hotColumnCfa() throws Exception {
		columns(true, true);
	}

	@Test
	void coldColumnMono() throws Exception {
		columns(false, false);
	}

	@Test
	void coldColumnCfa() throws Exception {
		columns(true, false);
	}

	@Test
	void hotPixelsMono() throws Exception {
		pixels(false);
	}

	@Test
	void hotPixelsCfa() throws Exception {
		pixels(true);
	}
}
