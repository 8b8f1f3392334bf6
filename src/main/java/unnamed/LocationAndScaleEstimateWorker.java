package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.SwingWorker;

/**
 * Estimates a location and a scale of the samples of every patch of a patch layout. The
 * estimator is either the mean and standard deviation (AstroPixelProcessor.normalizationOptions[0])
 * or the median and the median absolute deviation times 1.4826 (normalizationOptions[1]). In the
 * fast mode (AstroPixelProcessor.estimateModes[0]) every second pixel of every second row of a
 * patch is sampled, in the exact mode every pixel.
 */
public class LocationAndScaleEstimateWorker extends SwingWorker
{
	private double[] data;
	private String estimator;
	private String mode;
	private int width;
	private int height;
	private boolean ignoreZeros;
	private int[][] patches;
	private Object[] layout;
	private Object[] results;

	/**
	 * data holds one band in row-major order (index x + y * width). patches are the {x, y, width,
	 * height} rows of PatchLayoutBuilder; patchSize is their nominal size. With ignoreZeros,
	 * samples equal to 0 are left out. The owner, the per-patch switch, the channel index and the
	 * global flag are carried by the layout and not read here.
	 */
	public LocationAndScaleEstimateWorker(Object owner, double[] data, String estimator, String mode,
			boolean perPatch, int patchSize, int width, int height, boolean ignoreZeros, int channel,
			int[][] patches, boolean useGlobal)
	{
		this.data = data;
		this.estimator = estimator;
		this.mode = mode;
		this.width = width;
		this.height = height;
		this.ignoreZeros = ignoreZeros;
		this.patches = patches;
	}

	/**
	 * Takes the whole result of PatchLayoutBuilder.createPatchLayout; its cell counts, steps and
	 * offsets are handed on in the results.
	 */
	public void setPatchLayout(Object[] layout)
	{
		this.layout = layout;
		this.patches = (int[][]) layout[0];
	}

	/**
	 * Returns {int[][] patches, double[1][n] location, double[1][n] scale, Integer columnCells,
	 * Integer rowCells, Integer columnStep, Integer rowStep, Integer columnOffset, Integer
	 * rowOffset}, or null before the estimate has finished.
	 */
	public Object[] getResults()
	{
		return results;
	}

	public void releaseResults()
	{
		results = null;
		layout = null;
		data = null;
		patches = null;
	}

	protected Object[] estimate()
	{
		boolean mean = estimator.equals(AstroPixelProcessor.normalizationOptions[0]);
		int stride = mode.equals(AstroPixelProcessor.estimateModes[0]) ? 2 : 1;
		int n = patches.length;
		double[][] location = new double[1][n];
		double[][] scale = new double[1][n];
		double[] sample = null;
		for (int k = 0; k < n; k++)
		{
			if (isCancelled())
			{
				return null;
			}
			int x0 = patches[k][0], y0 = patches[k][1];
			int x1 = Math.min(width, x0 + patches[k][2]), y1 = Math.min(height, y0 + patches[k][3]);
			int size = ((x1 - x0 + stride - 1) / stride) * ((y1 - y0 + stride - 1) / stride);
			if (sample == null || sample.length < size)
			{
				sample = new double[size];
			}
			int count = 0;
			for (int y = y0; y < y1; y += stride)
			{
				for (int x = x0; x < x1; x += stride)
				{
					double v = data[x + y * width];
					if (!ignoreZeros || v != 0.d)
					{
						sample[count++] = v;
					}
				}
			}
			if (count == 0)
			{
				continue;
			}
			if (mean)
			{
				double s = 0.d, ss = 0.d;
				for (int i = 0; i < count; i++)
				{
					s += sample[i];
				}
				location[0][k] = s / count;
				for (int i = 0; i < count; i++)
				{
					ss += (sample[i] - location[0][k]) * (sample[i] - location[0][k]);
				}
				scale[0][k] = Math.sqrt(ss / count);
			}
			else
			{
				location[0][k] = ArrayStatistics.medianOf(sample, count);
				scale[0][k] = ArrayStatistics.madSigma(sample, count, location[0][k]);
			}
			setProgress((int) (100L * k / n));
		}
		results = new Object[] { patches, location, scale, layout[1], layout[2], layout[3], layout[4], layout[5],
				layout[6] };
		setProgress(100);
		return results;
	}

	@Override
	protected Object doInBackground()
	{
		return estimate();
	}
}
