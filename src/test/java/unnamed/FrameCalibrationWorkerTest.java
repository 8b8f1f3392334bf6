/*
 * Builds synthetic bias, dark, flat and light frames as FITS files, runs
 * FrameCalibrationWorker.runCalibration directly and checks that the calibrated light gives back
 * the known signal. The light is made as dark + signal × flat / median(flat). Subtracting the dark
 * and dividing by the normalized flat should therefore leave only the signal, scaled by 1/65535
 * and stored as float. The static AstroPixelProcessor controls are created once in controls(), so
 * they are not null when the worker runs.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FrameCalibrationWorkerTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void controls() {
		AstroPixelProcessor.consoleEnabled = false;
		AstroPixelProcessor.saveIntermediateCheckBox = new JCheckBox();
		AstroPixelProcessor.forceCfaBox = new JCheckBox();
		AstroPixelProcessor.demosaicPatternBox = new JComboBox<Object>(AstroPixelProcessor.demosaicOptions);
	}

	private static final int W = 64, H = 48;

	/**
	 * Light signal: a ramp from 1000 at (0,0) to 1000 + 630 + 235 = 1865 at (63,47).
	 */
	private static double signal(int x, int y) {
		return 1000 + 10 * x + 5 * y;
	}

	/**
	 * Vignetting pattern: 1 at the centre (32,24), falling at the corner (0,0) to 1 - 0.6 × (0.25
	 * + 0.25) = 0.7.
	 */
	private static double flat(int x, int y) {
		double dx = (x - W / 2.0) / W, dy = (y - H / 2.0) / H;
		return 1 - 0.6 * (dx * dx + dy * dy);
	}

	/**
	 * Dark: 500 plus a column pattern of 0 to 6 that repeats every 7 columns, and one hot pixel,
	 * so (10,10) reads 500 + 3 + 3000 = 3503.
	 */
	private static double dark(int x, int y) {
		return 500 + (x % 7) + ((x == 10 && y == 10) ? 3000 : 0);
	}

	/**
	 * Writes a single-band W×H frame through FrameWriter. Here bits is 16 for unsigned shorts and
	 * -32 for floats. Slot 22 is "no", the value the loader gives frames without a Bayer pattern.
	 */
	private File write(String name, int type, int bits,
			java.util.function.BiFunction<Integer, Integer, Double> value) throws Exception {
		Object[] frame = new Object[50];
		BufferedImage image = RawImageLoader.createImage(type, W, H, 1);
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				image.getRaster().setSample(x, y, 0, value.apply(x, y));
			}
		}
		frame[1] = image;
		frame[22] = "no";
		File file = dir.resolve(name).toFile();
		FrameWriter.write(frame, file, bits, null);
		return file;
	}

	@Test
	void lightCalibratedWithMasterBiasDarkAndFloatFlatEqualsTheSignal() throws Exception {
		calibrateAndCompare(false);
	}

	@Test
	void darkScalingAgainstTheBiasKeepsTheSignal() throws Exception {
		calibrateAndCompare(true);
	}

	/** a bias or dark that fails to load after another was cached: the next worker loads it again */
	@Test
	void aMasterThatFailedToLoadIsLoadedAgain() throws Exception {
		File bias = write("bias.fits", DataBuffer.TYPE_USHORT, 16, (x, y) -> 500.0);
		File dark = write("dark.fits", DataBuffer.TYPE_USHORT, 16, (x, y) -> 600.0);
		File missing = dir.resolve("missing.fits").toFile();
		File lightFile = write("light.fits", DataBuffer.TYPE_USHORT, 16, (x, y) -> 1600.0);
		Object[] light = null;
		// Four passes: good masters, a missing bias, a missing dark, then good masters again. Only
		// the last light is checked, and it must read 1600 - 600 = 1000.
		for (File[] masters : new File[][] {{bias, dark}, {missing, dark}, {bias, missing}, {bias, dark}}) {
			// Reloaded on every pass because runCalibration writes its result back into this light
			// array.
			light = RawImageLoader.load(lightFile, "from file", false);
			new FrameCalibrationWorker(light, masters[0], "bias", masters[1], "dark", null, null, null, null, false,
					null, null, 0, 0, true, false, 5, false, 5, false, 4, 1).runCalibration();
		}
		assertEquals(1000.0, ((BufferedImage) light[1]).getRaster().getSampleDouble(5, 5, 0), 1e-3);
	}

	private void calibrateAndCompare(boolean darkScaling) throws Exception {
		// median of the flat pattern, so that the normalized flat divides the light's flat pattern out
		double[] f = new double[W * H];
		for (int i = 0; i < f.length; i++) {
			f[i] = flat(i % W, i / W);
		}
		double median = ArrayStatistics.median(f);
		File bias = write("bias.fits", DataBuffer.TYPE_USHORT, 16, (x, y) -> 500.0 + (y % 3));
		File dark = write("dark.fits", DataBuffer.TYPE_USHORT, 16, (x, y) -> dark(x, y));
		// The flat is stored as float at half the pattern's level; the test expects normalization
		// by its median to cancel that factor of 0.5.
		File flatFile = write("flat.fits", DataBuffer.TYPE_FLOAT, -32, (x, y) -> 0.5 * flat(x, y));
		// Rounded because the light is stored as unsigned 16-bit. The error of at most 0.5 lies
		// inside the 1.5/65535 tolerance below.
		File lightFile = write("light.fits", DataBuffer.TYPE_USHORT, 16,
				(x, y) -> (double) Math.round(dark(x, y) + signal(x, y) * flat(x, y) / median));
		Object[] light = RawImageLoader.load(lightFile, "from file", false);
		// darkScaling is the only argument that differs between the two tests, and both must give
		// the same result.
		FrameCalibrationWorker worker = new FrameCalibrationWorker(light, bias, "bias", dark, "dark", flatFile,
				"flat", null, null, darkScaling, null, null, 0, 0, true, false, 5, false, 5, false, 4, 1);
		worker.runCalibration();
		Raster r = ((BufferedImage) light[1]).getRaster();
		// Calibration turns the 16-bit light into float data.
		assertEquals(DataBuffer.TYPE_FLOAT, r.getDataBuffer().getDataType());
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				// Each pixel must match signal/65535 to within 1.5 counts of 16 bits; the message
				// names a failing x,y.
				assertEquals(signal(x, y) / 65535, r.getSampleDouble(x, y, 0), 1.5 / 65535, x + "," + y);
			}
		}
		assertEquals(0.d, (Double) light[49], 0);
		assertEquals(1.d, (Double) light[23], 0);
	}
}
