package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

/**
 * Per-channel normalization divisors of a master flat: the median of each band. The flat
 * calibrators divide a light by flat / divisor, so the flat-field correction keeps each
 * channel's level.
 */
public class FlatNormalizer
{

	/**
	 * For CFA data: the median of each band over the pixels that the Bayer pattern gives that
	 * band's colour (in a multi-band CFA image the other pixels of a band hold 0). A one-band
	 * mosaic gives the median of all its pixels.
	 */
	public static double[] channelNormalization(BufferedImage image, String cfaPattern)
	{
		Raster r = image.getRaster();
		int w = r.getWidth(), h = r.getHeight(), bands = r.getNumBands();
		if (bands == 1)
		{
			return channelNormalization(image);
		}
		double[] div = new double[bands];
		double[] s = new double[w * h];
		double[] row = new double[w];
		for (int b = 0; b < bands; b++)
		{
			int n = 0;
			for (int y = 0; y < h; y++)
			{
				r.getSamples(0, y, w, 1, b, row);
				for (int x = 0; x < w; x++)
				{
					if (BiasStatisticsTask.cfaColour(cfaPattern, x, y) == b)
					{
						s[n++] = row[x];
					}
				}
			}
			div[b] = ArrayStatistics.medianOf(s, n);
		}
		return div;
	}

	/**
	 * The median of all pixels of each band.
	 */
	public static double[] channelNormalization(BufferedImage image)
	{
		Raster r = image.getRaster();
		int w = r.getWidth(), h = r.getHeight(), bands = r.getNumBands();
		double[] div = new double[bands];
		for (int b = 0; b < bands; b++)
		{
			div[b] = ArrayStatistics.medianOf(r.getSamples(0, 0, w, h, b, (double[]) null), w * h);
		}
		return div;
	}
}
