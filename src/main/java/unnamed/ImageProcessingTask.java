package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * Runs one of the image tools of the ProcessingPanel on the viewer's frame or on a chosen file:
 * light pollution / gradient removal, background calibration, star color calibration and
 * vignetting correction, or one of the two combinations with star color calibration. The result
 * is shown in the image viewer and written to the working directory; the busy state is left at the
 * end, also after cancel.
 */
public class ImageProcessingTask extends SwingWorker<Void, Void> {

	final ProcessingPanel owner;
	private final File file;
	private Object[] imageData;
	private final String taskName;

	/**
	 * Degree of the fitted models: 1, 2 or 3 for the methods linear, quadratic and cubic.
	 */
	private final int degree;

	private Object[] result;

	public ImageProcessingTask(ProcessingPanel owner, File file, Object[] imageData, String taskName, int methodIndex) {
		this.owner = owner;
		this.file = file;
		this.imageData = imageData;
		this.taskName = taskName;
		this.degree = methodIndex + 1;
	}

	@Override
	protected Void doInBackground() throws Exception {
		setProgress(0);
		if (file != null) {
			ConsolePanel.writeLine("IMAGE TOOLS: loading " + file.getAbsolutePath());
			imageData = RawImageLoader.loadWithDialogs(file);
			if (imageData == null) {
				return null;
			}
		}
		setProgress(30);
		ConsolePanel.writeLine("IMAGE TOOLS: " + taskName + " with method " + AstroPixelProcessor.astroMethods[degree - 1]);
		Object[] frame = imageData;
		if (taskName.contains("Star Color Calibration")) {
			boolean[] rgb = new boolean[1];
			SwingUtilities.invokeAndWait(() -> rgb[0] = ProcessingPanel.requireRgb(imageData, "Star Color Calibration", true));
			if (!rgb[0]) {
				return null;
			}
		}
		String suffix = "";
		if (taskName.startsWith("Remove Light Pollution")) {
			frame = removeLightPollution(frame, degree);
			suffix = "lp";
		} else if (taskName.startsWith("Calibrate Background")
				|| (taskName.equals("Star Color Calibration Task") && frame[30] == null)) {
			// star color calibration needs the background calibrated first
			frame = calibrateBackground(frame);
			suffix = "bg";
		} else if (taskName.equals("Remove Vignetting Task")) {
			frame = removeVignetting(frame, degree);
			suffix = "vig";
		}
		if (isCancelled()) {
			return null;
		}
		setProgress(60);
		if (taskName.contains("Star Color Calibration")) {
			frame = calibrateStarColor(frame);
			suffix = suffix + (suffix.isEmpty() ? "" : "-") + "scc";
		}
		if (isCancelled()) {
			return null;
		}
		setProgress(80);
		if (ImagePadder.writeResult(frame, suffix, false) != null) {
			result = frame;
		}
		setProgress(100);
		return null;
	}

	@Override
	protected void done() {
		try {
			get();
		} catch (ExecutionException e) {
			ModuleErrorDialog.showModuleError(e, "ImageProcessingTask");
		} catch (InterruptedException | CancellationException e) {
			ConsolePanel.writeLine("IMAGE TOOLS: " + taskName + " cancelled");
		}
		BusyStateSwitcher.switchBusyState(true, false, true, true, false);
		TunePlaybackTask.playOnCompletion();
		if (result != null) {
			ImageViewer.showFrame(result);
		}
		// the progress window of a chosen file; after cancel the panel disposes it
		if (file != null && !isCancelled()) {
			SwingUtilities.invokeLater(new FrameDisposer(owner));
		}
	}

	/**
	 * Light pollution and gradient removal: a polynomial surface of the given degree is fitted to
	 * the background samples of each band and subtracted; the bands are set to one common
	 * background level, so the frame is background calibrated as well (entry 30).
	 */
	static Object[] removeLightPollution(Object[] frame, int degree) {
		Raster in = ((BufferedImage) frame[1]).getRaster();
		int w = in.getWidth(), h = in.getHeight(), bands = in.getNumBands();
		String pattern = ImagePadder.cfaPattern(frame);
		double[][] models = new double[bands][];
		double level = 0.d;
		for (int b = 0; b < bands; b++) {
			List<double[]> samples = backgroundSamples(in, b, pattern);
			double[][] terms = new double[samples.size()][];
			for (int i = 0; i < terms.length; i++) {
				terms[i] = surfaceTerms(samples.get(i)[0], samples.get(i)[1], w, h, degree);
			}
			models[b] = fit(terms, samples);
			double[] fitted = new double[samples.size()];
			for (int i = 0; i < fitted.length; i++) {
				fitted[i] = evaluate(models[b], terms[i]);
			}
			level += ArrayStatistics.median(fitted) / bands;
		}
		Object[] out = ImagePadder.createCanvas(frame, w, h);
		WritableRaster raster = ((BufferedImage) out[1]).getRaster();
		double[] row = new double[w];
		for (int b = 0; b < bands; b++) {
			for (int y = 0; y < h; y++) {
				in.getSamples(0, y, w, 1, b, row);
				// along a row the surface is a polynomial in u with these coefficients
				double v = 2.d * (y + 0.5d) / h - 1.d;
				double[] inU = new double[degree + 1];
				for (int i = 0, t = 0; i <= degree; i++) {
					for (int j = 0; j <= degree - i; j++) {
						inU[i] += models[b][t++] * Math.pow(v, j);
					}
				}
				for (int x = 0; x < w; x++) {
					double u = 2.d * (x + 0.5d) / w - 1.d;
					double model = 0.d;
					for (int i = degree; i >= 0; i--) {
						model = model * u + inU[i];
					}
					if (ImagePadder.holds(pattern, x, y, b)) {
						row[x] += level - model;
					}
				}
				ImagePadder.putRow(raster, y, b, row);
			}
		}
		out[30] = filled(bands, level);
		return out;
	}

	/**
	 * Background calibration: the background of each band (the median of its background samples)
	 * is moved to the mean background of the bands.
	 */
	static Object[] calibrateBackground(Object[] frame) {
		Raster in = ((BufferedImage) frame[1]).getRaster();
		int w = in.getWidth(), h = in.getHeight(), bands = in.getNumBands();
		String pattern = ImagePadder.cfaPattern(frame);
		double[] background = new double[bands];
		double level = 0.d;
		for (int b = 0; b < bands; b++) {
			List<double[]> samples = backgroundSamples(in, b, pattern);
			double[] values = new double[samples.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = samples.get(i)[2];
			}
			background[b] = ArrayStatistics.median(values);
			level += background[b] / bands;
		}
		Object[] out = ImagePadder.createCanvas(frame, w, h);
		WritableRaster raster = ((BufferedImage) out[1]).getRaster();
		double[] row = new double[w];
		for (int b = 0; b < bands; b++) {
			for (int y = 0; y < h; y++) {
				in.getSamples(0, y, w, 1, b, row);
				for (int x = 0; x < w; x++) {
					if (ImagePadder.holds(pattern, x, y, b)) {
						row[x] += level - background[b];
					}
				}
				ImagePadder.putRow(raster, y, b, row);
			}
		}
		out[30] = filled(bands, level);
		return out;
	}

	/**
	 * Star color calibration of a background calibrated RGB frame: the stars are found as local
	 * maxima well above the background, their flux above the background (entry 30) is measured in
	 * each band, and red and blue are scaled about the background so that the median star has the
	 * flux ratios of white, R/G = B/G = 1.
	 */
	static Object[] calibrateStarColor(Object[] frame) {
		Raster in = ((BufferedImage) frame[1]).getRaster();
		int w = in.getWidth(), h = in.getHeight();
		double[] background = (double[]) frame[30];
		String pattern = ImagePadder.cfaPattern(frame);
		double fullScale = ArrayStatistics.getNormalization(frame);
		float[][] data = new float[3][];
		for (int b = 0; b < 3; b++) {
			data[b] = in.getSamples(0, 0, w, h, b, (float[]) null);
		}
		// noise of the luminance from the median absolute deviation of a sparse sample
		int step = Math.max(1, (w * h) / 100000);
		double[] luminance = new double[(w * h + step - 1) / step];
		for (int i = 0, k = 0; i < w * h; i += step, k++) {
			luminance[k] = (data[0][i] + data[1][i] + data[2][i]) / 3.d;
		}
		double median = ArrayStatistics.median(luminance);
		for (int k = 0; k < luminance.length; k++) {
			luminance[k] = Math.abs(luminance[k] - median);
		}
		double sigma = ArrayStatistics.MAD_TO_SIGMA * ArrayStatistics.median(luminance);
		double threshold = median + Math.max(10.d * sigma, 1e-3d * fullScale);
		int radius = 4;
		List<Double> redRatios = new ArrayList<>();
		List<Double> blueRatios = new ArrayList<>();
		for (int y = radius; y < h - radius; y++) {
			for (int x = radius; x < w - radius; x++) {
				int i = y * w + x;
				double peak = data[0][i] + data[1][i] + data[2][i];
				if (peak / 3.d < threshold || !isPeak(data, w, x, y, peak)) {
					continue;
				}
				double[] flux = new double[3];
				int[] pixels = new int[3];
				boolean saturated = false;
				for (int dy = -radius; dy <= radius; dy++) {
					for (int dx = -radius; dx <= radius; dx++) {
						if (dx * dx + dy * dy <= radius * radius) {
							for (int b = 0; b < 3; b++) {
								if (ImagePadder.holds(pattern, x + dx, y + dy, b)) {
									double v = data[b][i + dy * w + dx];
									saturated |= v >= 0.98d * fullScale;
									flux[b] += v - background[b];
									pixels[b]++;
								}
							}
						}
					}
				}
				if (!saturated && flux[0] > 0.d && flux[1] > 0.d && flux[2] > 0.d) {
					// per pixel, as a CFA has twice as many green pixels
					redRatios.add(flux[0] / pixels[0] / (flux[1] / pixels[1]));
					blueRatios.add(flux[2] / pixels[2] / (flux[1] / pixels[1]));
				}
			}
		}
		if (redRatios.isEmpty()) {
			ConsolePanel.writeLine("IMAGE TOOLS: Star Color Calibration: no unsaturated stars found, colors left unchanged");
			return frame;
		}
		double[] weights = {1.d / median(redRatios), 1.d, 1.d / median(blueRatios)};
		ConsolePanel.writeLine("IMAGE TOOLS: Star Color Calibration on " + redRatios.size() + " stars, red x "
				+ FluxFormatter.format(weights[0], 4) + ", blue x " + FluxFormatter.format(weights[2], 4));
		Object[] out = ImagePadder.createCanvas(frame, w, h);
		WritableRaster raster = ((BufferedImage) out[1]).getRaster();
		double[] row = new double[w];
		for (int b = 0; b < 3; b++) {
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					row[x] = data[b][y * w + x];
					if (ImagePadder.holds(pattern, x, y, b)) {
						row[x] = (row[x] - background[b]) * weights[b] + background[b];
					}
				}
				ImagePadder.putRow(raster, y, b, row);
			}
		}
		return out;
	}

	/**
	 * Vignetting correction: a polynomial of the given degree in the squared distance from the
	 * image centre is fitted to the background samples of each band, and the band is divided by it,
	 * scaled to 1 at the centre.
	 */
	static Object[] removeVignetting(Object[] frame, int degree) {
		Raster in = ((BufferedImage) frame[1]).getRaster();
		int w = in.getWidth(), h = in.getHeight(), bands = in.getNumBands();
		Object[] out = ImagePadder.createCanvas(frame, w, h);
		WritableRaster raster = ((BufferedImage) out[1]).getRaster();
		String pattern = ImagePadder.cfaPattern(frame);
		double[] row = new double[w];
		for (int b = 0; b < bands; b++) {
			List<double[]> samples = backgroundSamples(in, b, pattern);
			double[][] terms = new double[samples.size()][];
			for (int i = 0; i < terms.length; i++) {
				terms[i] = radialTerms(samples.get(i)[0], samples.get(i)[1], w, h, degree);
			}
			double[] model = fit(terms, samples);
			for (int y = 0; y < h; y++) {
				in.getSamples(0, y, w, 1, b, row);
				for (int x = 0; x < w; x++) {
					double falloff = evaluate(model, radialTerms(x + 0.5d, y + 0.5d, w, h, degree)) / model[0];
					if (falloff > 0.d && ImagePadder.holds(pattern, x, y, b)) {
						row[x] /= falloff;
					}
				}
				ImagePadder.putRow(raster, y, b, row);
			}
		}
		return out;
	}

	/**
	 * Background samples of a band: {x, y, median} of a grid of cells (about 16 along the shorter
	 * side), the median leaving out the stars of a cell; of a CFA frame only the pixels of the
	 * band's colour.
	 */
	static List<double[]> backgroundSamples(Raster in, int band, String pattern) {
		int w = in.getWidth(), h = in.getHeight();
		int cell = Math.max(4, Math.min(w, h) / 16);
		// odd, so that every CFA colour is met
		int step = Math.max(1, cell / 32) | 1;
		List<double[]> samples = new ArrayList<>();
		for (int y0 = 0; y0 + cell <= h; y0 += cell) {
			for (int x0 = 0; x0 + cell <= w; x0 += cell) {
				double[] values = new double[((cell + step - 1) / step) * ((cell + step - 1) / step)];
				int n = 0;
				for (int y = y0; y < y0 + cell; y += step) {
					for (int x = x0; x < x0 + cell; x += step) {
						if (ImagePadder.holds(pattern, x, y, band)) {
							values[n++] = in.getSampleDouble(x, y, band);
						}
					}
				}
				samples.add(new double[] {x0 + cell / 2.d, y0 + cell / 2.d, ArrayStatistics.medianOf(values, n)});
			}
		}
		return samples;
	}

	/**
	 * Least squares fit of the sample values to the terms; samples further than 3 sigma (from the
	 * median absolute deviation of the residuals) from the fit, such as cells on a nebula or a
	 * bright star, are left out and the fit is repeated.
	 */
	static double[] fit(double[][] terms, List<double[]> samples) {
		boolean[] kept = new boolean[terms.length];
		java.util.Arrays.fill(kept, true);
		double[] coefficients = null;
		for (int round = 0; round < 10; round++) {
			int n = 0;
			for (boolean k : kept) {
				n += k ? 1 : 0;
			}
			SimpleMatrix a = new SimpleMatrix(n, terms[0].length);
			SimpleMatrix v = new SimpleMatrix(n, 1);
			for (int i = 0, r = 0; i < terms.length; i++) {
				if (kept[i]) {
					for (int c = 0; c < terms[i].length; c++) {
						a.set(r, c, terms[i][c]);
					}
					v.set(r++, 0, samples.get(i)[2]);
				}
			}
			SimpleMatrix solution = a.solve(v);
			coefficients = new double[terms[0].length];
			for (int c = 0; c < coefficients.length; c++) {
				coefficients[c] = solution.get(c, 0);
			}
			double[] residuals = new double[terms.length];
			double[] deviations = new double[n];
			for (int i = 0, r = 0; i < terms.length; i++) {
				residuals[i] = samples.get(i)[2] - evaluate(coefficients, terms[i]);
				if (kept[i]) {
					deviations[r++] = Math.abs(residuals[i]);
				}
			}
			double limit = 3.d * ArrayStatistics.MAD_TO_SIGMA * ArrayStatistics.median(deviations);
			boolean changed = false;
			for (int i = 0; i < terms.length; i++) {
				if (kept[i] && Math.abs(residuals[i]) > limit && limit > 0.d && n > 2 * terms[0].length) {
					kept[i] = false;
					changed = true;
				}
			}
			if (!changed) {
				break;
			}
		}
		return coefficients;
	}

	/**
	 * The terms u^i v^j, i + j <= degree, of a surface polynomial, with u and v running from -1 to
	 * 1 across the image.
	 */
	static double[] surfaceTerms(double x, double y, int w, int h, int degree) {
		double u = 2.d * x / w - 1.d, v = 2.d * y / h - 1.d;
		double[] terms = new double[(degree + 1) * (degree + 2) / 2];
		int t = 0;
		for (int i = 0; i <= degree; i++) {
			for (int j = 0; j <= degree - i; j++) {
				terms[t++] = Math.pow(u, i) * Math.pow(v, j);
			}
		}
		return terms;
	}

	/**
	 * The terms (r^2)^k, k <= degree, with r the distance from the image centre divided by the
	 * half diagonal.
	 */
	static double[] radialTerms(double x, double y, int w, int h, int degree) {
		double dx = x - w / 2.d, dy = y - h / 2.d;
		double r2 = (dx * dx + dy * dy) / ((w * w + h * h) / 4.d);
		double[] terms = new double[degree + 1];
		for (int k = 0; k <= degree; k++) {
			terms[k] = Math.pow(r2, k);
		}
		return terms;
	}

	static double evaluate(double[] coefficients, double[] terms) {
		double sum = 0.d;
		for (int c = 0; c < coefficients.length; c++) {
			sum += coefficients[c] * terms[c];
		}
		return sum;
	}

	private static boolean isPeak(float[][] data, int w, int x, int y, double peak) {
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				int j = (y + dy) * w + x + dx;
				double v = data[0][j] + data[1][j] + data[2][j];
				// of equal neighbours only the first in scan order counts
				if (v > peak || (v == peak && (dy < 0 || (dy == 0 && dx < 0)))) {
					return false;
				}
			}
		}
		return true;
	}

	private static double median(List<Double> values) {
		double[] d = new double[values.size()];
		for (int i = 0; i < d.length; i++) {
			d[i] = values.get(i);
		}
		return ArrayStatistics.median(d);
	}

	private static double[] filled(int bands, double level) {
		double[] levels = new double[bands];
		java.util.Arrays.fill(levels, level);
		return levels;
	}

}
