package unnamed;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import javax.swing.SwingWorker;

/**
 * Estimates how the dark current of a master dark must be scaled to match a light. Warm and hot
 * pixels, whose dark current d = dark - bias stands more than 10 noise units above the median
 * dark current, are compared with the same pixels of the light minus bias, both taken above the
 * median of their 8 neighbours (the same-colour neighbours 2 pixels away in a Bayer mosaic). The
 * light's excess is fitted as s0 * d + s1 * d * (d - 2 * s2) around the median excess s2 of these
 * pixels, by least squares repeated once without the 3 sigma outliers (stars, cosmic rays). get()
 * returns {s0, s1, s2, s3}, s3 being the largest dark current of the master channels; the slope of
 * the curve at s3 is s0 + 2 * s1 * (s3 - s2). With fewer than MIN_PIXELS such pixels it returns
 * {1, 0, 0, s3}: the dark current is subtracted unscaled. The dark's mean (darkMean) and median
 * (darkMedian) and the pedestal settings are carried for the caller; the fit needs neither.
 */
public class DarkScaleEstimator extends SwingWorker
{
	static final int MIN_PIXELS = 20;

	private Object[] masterBias;
	private Object[] masterDark;
	private Object[] light;
	private double[] biasMedians;
	private double[] darkMax;

	public DarkScaleEstimator(Object[] masterBias, Object[] masterDark, Object[] light, double[] biasMedians,
			double[] darkMedians, double[] darkMax, double darkMedian, double pedestalLevel, double darkMean,
			double pedestalScale, String pedestalMode)
	{
		this.masterBias = masterBias;
		this.masterDark = masterDark;
		this.light = light;
		this.biasMedians = biasMedians;
		this.darkMax = darkMax;
	}

	protected double[] estimate()
	{
		Raster b = ((BufferedImage) masterBias[1]).getRaster();
		Raster d = ((BufferedImage) masterDark[1]).getRaster();
		Raster l = ((BufferedImage) light[1]).getRaster();
		int w = l.getWidth(), h = l.getHeight(), bands = l.getNumBands();
		int step = ((light[22] == null) || light[22].equals("no")) ? 1 : 2;
		double s3 = 0.d;
		for (int i = 0; i < Math.min(darkMax.length, biasMedians.length); i++)
		{
			s3 = Math.max(s3, darkMax[i] - biasMedians[i]);
		}

		// median and noise of the dark current, from every 7th sample
		int n = 0;
		double[] sample = new double[(w * h * bands) / 7 + bands];
		double[] rb = new double[w], rd = new double[w];
		for (int band = 0; band < bands; band++)
		{
			for (int y = 0; y < h; y++)
			{
				b.getSamples(0, y, w, 1, band, rb);
				d.getSamples(0, y, w, 1, band, rd);
				for (int x = (y * w + band) % 7; x < w; x += 7)
				{
					if (n < sample.length)
					{
						sample[n++] = rd[x] - rb[x];
					}
				}
			}
		}
		double median = ArrayStatistics.medianOf(sample, n);
		double threshold = median + 10.d * ArrayStatistics.madSigma(sample, n, median);
		setProgress(20);

		// excess dark current and light signal of the warm pixels
		double[] xs = new double[1024], ys = new double[1024];
		int count = 0;
		double[][] bRows = new double[3][w], dRows = new double[3][w], lRows = new double[3][w];
		double[] ringX = new double[8], ringY = new double[8];
		for (int band = 0; band < bands; band++)
		{
			for (int y = step; y < h - step; y++)
			{
				if (isCancelled())
				{
					return null;
				}
				for (int k = 0; k < 3; k++)
				{
					b.getSamples(0, y + (k - 1) * step, w, 1, band, bRows[k]);
					d.getSamples(0, y + (k - 1) * step, w, 1, band, dRows[k]);
					l.getSamples(0, y + (k - 1) * step, w, 1, band, lRows[k]);
				}
				for (int x = step; x < w - step; x++)
				{
					if (dRows[1][x] - bRows[1][x] <= threshold)
					{
						continue;
					}
					int m = 0;
					for (int k = 0; k < 3; k++)
					{
						for (int dx = -step; dx <= step; dx += step)
						{
							if (k != 1 || dx != 0)
							{
								ringX[m] = dRows[k][x + dx] - bRows[k][x + dx];
								ringY[m++] = lRows[k][x + dx] - bRows[k][x + dx];
							}
						}
					}
					if (count == xs.length)
					{
						xs = java.util.Arrays.copyOf(xs, 2 * count);
						ys = java.util.Arrays.copyOf(ys, 2 * count);
					}
					xs[count] = dRows[1][x] - bRows[1][x] - ArrayStatistics.medianOf(ringX, 8);
					ys[count++] = lRows[1][x] - bRows[1][x] - ArrayStatistics.medianOf(ringY, 8);
				}
			}
			setProgress(20 + 70 * (band + 1) / bands);
		}
		if (count < MIN_PIXELS)
		{
			ConsolePanel.writeLine("2) CALIBRATE: dark scaling: only " + count
					+ " warm pixels found, the dark current is subtracted unscaled");
			return new double[] { 1.d, 0.d, 0.d, s3 };
		}
		double s2 = ArrayStatistics.medianOf(xs.clone(), count);
		boolean[] used = new boolean[count];
		java.util.Arrays.fill(used, true);
		double[] fit = fit(xs, ys, used, count, s2);
		double[] residuals = new double[count];
		for (int i = 0; i < count; i++)
		{
			residuals[i] = Math.abs(ys[i] - fit[0] * xs[i] - fit[1] * xs[i] * (xs[i] - 2.d * s2));
		}
		double limit = 3.d * ArrayStatistics.MAD_TO_SIGMA * ArrayStatistics.medianOf(residuals.clone(), count);
		for (int i = 0; i < count; i++)
		{
			used[i] = residuals[i] <= limit;
		}
		fit = fit(xs, ys, used, count, s2);
		ConsolePanel.writeLine("2) CALIBRATE: dark scaling: fitted on " + count + " warm pixels: scale_1 : "
				+ FluxFormatter.format(fit[0], 10) + ", scale_2 : " + FluxFormatter.format(fit[1], 10)
				+ ", scale_3 : " + FluxFormatter.format(fit[0] + 2.d * fit[1] * (s3 - s2), 10));
		setProgress(100);
		return new double[] { fit[0], fit[1], s2, s3 };
	}

	/**
	 * Least squares of y = s0 * x + s1 * x * (x - 2 * s2) over the used pairs; {s0, 0} from the
	 * linear term alone when the two terms cannot be told apart.
	 */
	private static double[] fit(double[] xs, double[] ys, boolean[] used, int count, double s2)
	{
		double uu = 0.d, uv = 0.d, vv = 0.d, uy = 0.d, vy = 0.d;
		for (int i = 0; i < count; i++)
		{
			if (used[i])
			{
				double u = xs[i], v = xs[i] * (xs[i] - 2.d * s2);
				uu += u * u;
				uv += u * v;
				vv += v * v;
				uy += u * ys[i];
				vy += v * ys[i];
			}
		}
		double det = uu * vv - uv * uv;
		if (Math.abs(det) <= 1e-9 * uu * vv || det == 0.d)
		{
			return new double[] { (uu > 0.d) ? uy / uu : 1.d, 0.d };
		}
		return new double[] { (uy * vv - vy * uv) / det, (vy * uu - uy * uv) / det };
	}

	@Override
	protected Object doInBackground()
	{
		return estimate();
	}
}
