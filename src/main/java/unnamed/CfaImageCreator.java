package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;

import javax.swing.SwingWorker;

/**
 * Makes the Bayer mosaic copy of multi-channel CFA data: a one-band float image of the same size
 * whose sample at (x, y) is the sample of the colour the CFA puts there. In CFA data every pixel
 * carries its sample in the band of its colour and 0 in the others, so the mosaic is the sum of
 * the bands.
 */
public class CfaImageCreator extends SwingWorker
{
	private BufferedImage image;

	public CfaImageCreator(BufferedImage image)
	{
		this.image = image;
	}

	protected BufferedImage createMosaic()
	{
		Raster r = image.getRaster();
		int w = r.getWidth(), h = r.getHeight(), bands = r.getNumBands();
		BufferedImage mosaic = RawImageLoader.createImage(DataBuffer.TYPE_FLOAT, w, h, 1);
		double[] row = new double[w];
		double[] sum = new double[w];
		for (int y = 0; y < h; y++)
		{
			if (isCancelled())
			{
				return null;
			}
			java.util.Arrays.fill(sum, 0.d);
			for (int b = 0; b < bands; b++)
			{
				r.getSamples(0, y, w, 1, b, row);
				for (int x = 0; x < w; x++)
				{
					sum[x] += row[x];
				}
			}
			mosaic.getRaster().setSamples(0, y, w, 1, 0, sum);
			setProgress((int) (100L * y / h));
		}
		image = null;
		setProgress(100);
		return mosaic;
	}

	@Override
	protected Object doInBackground()
	{
		return createMosaic();
	}
}
