package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import javax.swing.SwingWorker;

/**
 * Analyses a master bias or dark per channel. get() returns one row per channel: {String channel,
 * Double median, Double noise (1.4826 times the median absolute deviation), Double maximum}, in
 * the units of the master's data. With the CFA flag "yes" a one-band master is a Bayer mosaic and
 * its channels are the colours red, green and blue of cfaPattern; otherwise each band is a
 * channel. The mean and the median of all the master's samples go to entries 17 and 18 of the
 * master, where the dark scaling reads them.
 */
public class BiasStatisticsTask extends SwingWorker
{
	private Object[] master;
	private String cfaFlag;
	private String cfaPattern;

	public BiasStatisticsTask(Object[] master, String cfaFlag, String cfaPattern)
	{
		this.master = master;
		this.cfaFlag = cfaFlag;
		this.cfaPattern = cfaPattern;
	}

	/**
	 * Colour of mosaic pixel (x, y): 0 red, 1 green, 2 blue, from the 2 x 2 pattern read row by
	 * row, e.g. "RGGB" puts red at (0, 0) and blue at (1, 1).
	 */
	static int cfaColour(String pattern, int x, int y)
	{
		char c = pattern.charAt(((y & 1) << 1) + (x & 1));
		return (c == 'R') ? 0 : ((c == 'G') ? 1 : 2);
	}

	protected Object[][] analyse()
	{
		Raster r = ((BufferedImage) master[1]).getRaster();
		int w = r.getWidth(), h = r.getHeight(), bands = r.getNumBands();
		boolean mosaic = cfaFlag.equals("yes") && (bands == 1);
		int channels = mosaic ? 3 : bands;
		double[][] samples = new double[channels][];
		int[] counts = new int[channels];
		double[] row = new double[w];
		if (mosaic)
		{
			for (int y = 0; y < Math.min(h, 2); y++)
			{
				for (int x = 0; x < Math.min(w, 2); x++)
				{
					counts[cfaColour(cfaPattern, x, y)] += ((w - x + 1) / 2) * ((h - y + 1) / 2);
				}
			}
			for (int c = 0; c < 3; c++)
			{
				samples[c] = new double[counts[c]];
				counts[c] = 0;
			}
			for (int y = 0; y < h; y++)
			{
				r.getSamples(0, y, w, 1, 0, row);
				for (int x = 0; x < w; x++)
				{
					int c = cfaColour(cfaPattern, x, y);
					samples[c][counts[c]++] = row[x];
				}
			}
		}
		else
		{
			for (int b = 0; b < bands; b++)
			{
				samples[b] = r.getSamples(0, 0, w, h, b, (double[]) null);
				counts[b] = w * h;
			}
		}
		int total = 0;
		for (int c = 0; c < channels; c++)
		{
			total += counts[c];
		}
		double[] all = new double[total];
		double sum = 0.d;
		for (int c = 0, k = 0; c < channels; c++)
		{
			for (int i = 0; i < counts[c]; i++, k++)
			{
				all[k] = samples[c][i];
				sum += all[k];
			}
		}
		master[17] = sum / total;
		master[18] = ArrayStatistics.medianOf(all, total);
		all = null;
		setProgress(30);
		Object[][] result = new Object[channels][4];
		String[] names = { "red", "green", "blue" };
		for (int c = 0; c < channels; c++)
		{
			if (isCancelled())
			{
				return null;
			}
			double[] s = samples[c];
			int n = counts[c];
			double max = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < n; i++)
			{
				max = Math.max(max, s[i]);
			}
			double median = ArrayStatistics.medianOf(s, n);
			double noise = ArrayStatistics.madSigma(s, n, median);
			result[c][0] = (mosaic || channels == 3) ? names[c] : ("channel " + (c + 1));
			result[c][1] = median;
			result[c][2] = noise;
			result[c][3] = max;
			samples[c] = null;
			setProgress(30 + 70 * (c + 1) / channels);
		}
		return result;
	}

	@Override
	protected Object doInBackground()
	{
		return analyse();
	}
}
