package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

/**
 * Converts the pixels of an image object to another data type and normalization, in place: the
 * same array comes back from get() with a new image at index 1 and the new normalization at
 * index 23. With rescale the samples are multiplied by normalization / the old normalization
 * (ArrayStatistics.getNormalization), and so are the statistics the calibration keeps in the
 * object (flat divisors at 5, mean and median at 17 and 18, channel statistics at 39 to 41);
 * with clip they are limited to [0, normalization]. Byte and ushort data are always rounded and
 * kept in their range (ImagePadder.putRow).
 */
public class ImageTypeConverter extends SwingWorker
{
	private Object[] image;
	private int dataType;
	private double normalization;
	private boolean rescale;
	private boolean clip;

	public ImageTypeConverter(Object[] image, int dataType, double normalization, boolean rescale, boolean clip)
	{
		this.image = image;
		this.dataType = dataType;
		this.normalization = normalization;
		this.rescale = rescale;
		this.clip = clip;
	}

	protected Object[] convert()
	{
		Raster in = ((BufferedImage) image[1]).getRaster();
		int w = in.getWidth(), h = in.getHeight(), bands = in.getNumBands();
		double factor = rescale ? normalization / ArrayStatistics.getNormalization(image) : 1.d;
		BufferedImage converted = RawImageLoader.createImage(dataType, w, h, bands);
		WritableRaster out = converted.getRaster();
		double[] row = new double[w];
		for (int y = 0; y < h; y++)
		{
			if (isCancelled())
			{
				return null;
			}
			for (int b = 0; b < bands; b++)
			{
				in.getSamples(0, y, w, 1, b, row);
				for (int x = 0; x < w; x++)
				{
					double v = row[x] * factor;
					if (clip)
					{
						v = Math.max(0.d, Math.min(normalization, v));
					}
					row[x] = v;
				}
				ImagePadder.putRow(out, y, b, row);
			}
			setProgress((int) (100L * y / h));
		}
		image[1] = converted;
		image[23] = normalization;
		for (int i : new int[] { 5, 39, 40, 41 })
		{
			if (image[i] instanceof double[])
			{
				double[] d = ((double[]) image[i]).clone();
				for (int k = 0; k < d.length; k++)
				{
					d[k] *= factor;
				}
				image[i] = d;
			}
		}
		for (int i : new int[] { 17, 18 })
		{
			if (image[i] instanceof Double)
			{
				image[i] = ((Double) image[i]) * factor;
			}
		}
		setProgress(100);
		return image;
	}

	@Override
	protected Object doInBackground()
	{
		return convert();
	}
}
