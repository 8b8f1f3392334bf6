package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

/**
 * Replaces the pixels that a bad pixel map marks as hot or cold by the median of their unmarked
 * neighbours, in every band of frame[1], and returns frame. The map is either a byte per pixel
 * (127 regular, -1 hot, 0 cold), or a bad pixel map frame whose first band is read the same way
 * on its full scale: at least 3/4 of it is hot, at most 1/4 cold, in between regular. CFA frames
 * (frame[22] a pattern or "yes") take the same-colour neighbours 2 pixels away, other frames the
 * 8 adjacent pixels.
 */
public class BadPixelMapCorrector extends SwingWorker
{
	private Object[] frame;
	private Object[] masterBadPixelMap;
	private byte[] pixelMap;

	/**
	 * One of masterBadPixelMap and pixelMap is given, the other is null. Both must have the size
	 * of frame[1].
	 */
	public BadPixelMapCorrector(Object[] frame, Object[] masterBadPixelMap, byte[] pixelMap)
	{
		this.frame = frame;
		this.masterBadPixelMap = masterBadPixelMap;
		this.pixelMap = pixelMap;
	}

	protected Object[] correct()
	{
		WritableRaster r = ((BufferedImage) frame[1]).getRaster();
		int w = r.getWidth(), h = r.getHeight(), bands = r.getNumBands();
		boolean[] bad = new boolean[w * h];
		if (pixelMap != null)
		{
			for (int i = 0; i < bad.length; i++)
			{
				bad[i] = pixelMap[i] != 127;
			}
		}
		else
		{
			double n = ArrayStatistics.getNormalization(masterBadPixelMap);
			double[] m = ((BufferedImage) masterBadPixelMap[1]).getRaster().getSamples(0, 0, w, h, 0, (double[]) null);
			for (int i = 0; i < bad.length; i++)
			{
				bad[i] = (m[i] >= 0.75d * n) || (m[i] <= 0.25d * n);
			}
		}
		int step = ((frame[22] == null) || frame[22].equals("no")) ? 1 : 2;
		boolean integer = r.getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT
				&& r.getDataBuffer().getDataType() != DataBuffer.TYPE_DOUBLE;
		double[] data = new double[w * h];
		double[] ring = new double[8];
		for (int b = 0; b < bands; b++)
		{
			r.getSamples(0, 0, w, h, b, data);
			for (int y = 0; y < h; y++)
			{
				if (isCancelled())
				{
					return null;
				}
				for (int x = 0; x < w; x++)
				{
					if (!bad[x + y * w])
					{
						continue;
					}
					int n = 0;
					for (int dy = -step; dy <= step; dy += step)
					{
						for (int dx = -step; dx <= step; dx += step)
						{
							int nx = x + dx, ny = y + dy;
							if ((dx != 0 || dy != 0) && nx >= 0 && ny >= 0 && nx < w && ny < h && !bad[nx + ny * w])
							{
								ring[n++] = data[nx + ny * w];
							}
						}
					}
					if (n > 0)
					{
						double v = ArrayStatistics.medianOf(ring, n);
						data[x + y * w] = integer ? Math.rint(v) : v;
					}
				}
				setProgress((int) ((100L * (b * h + y)) / (bands * h)));
			}
			r.setSamples(0, 0, w, h, b, data);
		}
		setProgress(100);
		return frame;
	}

	@Override
	protected Object doInBackground()
	{
		return correct();
	}
}
