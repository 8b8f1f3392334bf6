package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.util.Arrays;

/**
 * Robust statistics on sample arrays (median, median absolute deviation, kappa-sigma clipped
 * centre and spread) and the normalization of an image object.
 */
public class ArrayStatistics
{

	/**
	 * The median absolute deviation times this factor estimates the standard deviation of normal
	 * data.
	 */
	static final double MAD_TO_SIGMA = 1.4826;

	/**
	 * Returns the value that stands for 1.0 in the pixel data of an image object: index 23 when it
	 * holds a Double, otherwise the full scale of integer rasters (255 for bytes, 65535 for
	 * unsigned shorts). Float data is normalized (1) when no sample exceeds 1; float data in
	 * counts, as 32-bit FITS stores it, counts on the 16-bit scale 65535, or on its maximum when
	 * that is larger. The value found for float data is kept at index 23.
	 */
	public static double getNormalization(Object[] image)
	{
		if (image[23] instanceof Double)
		{
			return ((Double) image[23]).doubleValue();
		}
		Raster r = ((BufferedImage) image[1]).getRaster();
		switch (r.getDataBuffer().getDataType())
		{
			case DataBuffer.TYPE_BYTE:
				return 255.d;
			case DataBuffer.TYPE_USHORT:
				return 65535.d;
			case DataBuffer.TYPE_SHORT:
				return 32767.d;
			case DataBuffer.TYPE_INT:
				return 2147483647.d;
			default:
				double max = 0.d;
				double[] row = new double[r.getWidth()];
				for (int b = 0; b < r.getNumBands(); b++)
				{
					for (int y = 0; y < r.getHeight(); y++)
					{
						r.getSamples(0, y, row.length, 1, b, row);
						for (double v : row)
						{
							max = Math.max(max, v);
						}
					}
				}
				double n = (max <= 1.d) ? 1.d : Math.max(65535.d, max);
				image[23] = n;
				return n;
		}
	}

	/**
	 * Median of the values; with ignoreZeros the entries equal to 0 (unset slots) are left out.
	 * An empty selection gives 0.
	 */
	public static float location(float[] values, boolean ignoreZeros)
	{
		double[] d = new double[values.length];
		int n = 0;
		for (float v : values)
		{
			if (!ignoreZeros || v != 0.f)
			{
				d[n++] = v;
			}
		}
		return (float) medianOf(d, n);
	}

	/**
	 * Robust dispersion about location: 1.4826 times the median absolute deviation, with 0
	 * entries (unset slots) left out like location(values, true) does.
	 */
	public static float scale(float[] values, float location)
	{
		double[] d = new double[values.length];
		int n = 0;
		for (float v : values)
		{
			if (v != 0.f)
			{
				d[n++] = Math.abs(v - location);
			}
		}
		return (float) (MAD_TO_SIGMA * medianOf(d, n));
	}

	/**
	 * Central value (median) of a small sample such as the ring around a pixel; with ignoreZeros
	 * entries equal to 0 are left out.
	 */
	public static double median(double[] values, boolean ignoreZeros)
	{
		double[] d = new double[values.length];
		int n = 0;
		for (double v : values)
		{
			if (!ignoreZeros || v != 0.d)
			{
				d[n++] = v;
			}
		}
		return medianOf(d, n);
	}

	public static double min(double[] values)
	{
		double m = Double.POSITIVE_INFINITY;
		for (double v : values)
		{
			if (v < m)
			{
				m = v;
			}
		}
		return m;
	}

	public static double median(double[] values)
	{
		return medianOf(values.clone(), values.length);
	}

	/**
	 * Standard deviation of the values about centre. With clip, values further than 3 of these
	 * deviations from the clipped mean are dropped and the deviation is taken again, until no
	 * value is dropped.
	 */
	public static double spreadAround(double[] values, double centre, boolean clip)
	{
		return clipped(values, centre, clip)[1];
	}

	/**
	 * Mean of the values that lie within 3 standard deviations about centre, iterated with clip as
	 * in spreadAround.
	 */
	public static double centerAround(double[] values, double centre, boolean clip)
	{
		return clipped(values, centre, clip)[0];
	}

	/**
	 * Kappa-sigma clipping with kappa 3 started at centre: returns {mean, deviation} of the kept
	 * values, the deviation measured about the centre of the previous round.
	 */
	private static double[] clipped(double[] values, double centre, boolean clip)
	{
		double c = centre;
		double mean = centre;
		double sd = 0.d;
		boolean[] dropped = new boolean[values.length];
		for (int round = 0; round < 100; round++)
		{
			double s = 0.d, ss = 0.d;
			int n = 0;
			for (int i = 0; i < values.length; i++)
			{
				if (!dropped[i])
				{
					s += values[i];
					ss += (values[i] - c) * (values[i] - c);
					n++;
				}
			}
			if (n == 0)
			{
				break;
			}
			mean = s / n;
			sd = Math.sqrt(ss / n);
			if (!clip)
			{
				break;
			}
			boolean changed = false;
			for (int i = 0; i < values.length; i++)
			{
				if (!dropped[i] && Math.abs(values[i] - mean) > 3.d * sd)
				{
					dropped[i] = true;
					changed = true;
				}
			}
			c = mean;
			if (!changed)
			{
				break;
			}
		}
		return new double[] { mean, sd };
	}

	/**
	 * Median of the first n entries of d; d is reordered. n 0 gives 0.
	 */
	static double medianOf(double[] d, int n)
	{
		if (n == 0)
		{
			return 0.d;
		}
		Arrays.sort(d, 0, n);
		if ((n & 1) == 1)
		{
			return d[n / 2];
		}
		return 0.5d * (d[n / 2 - 1] + d[n / 2]);
	}

	/**
	 * 1.4826 times the median absolute deviation about centre of the first n entries of d, which
	 * estimates their standard deviation; d is overwritten with the absolute deviations.
	 */
	static double madSigma(double[] d, int n, double centre)
	{
		for (int i = 0; i < n; i++)
		{
			d[i] = Math.abs(d[i] - centre);
		}
		return MAD_TO_SIGMA * medianOf(d, n);
	}
}
