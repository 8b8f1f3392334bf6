package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.SwingWorker;

/**
 * Calibrates a light against a master bias, dark and flat; any master may be null, which makes
 * this the common pass of all calibrators. Inside the crop window each sample becomes
 *
 * (light - dark signal) / (flat / flat divisor) + pedestal * lightNormalization
 *
 * where the dark signal is the master dark, or with a bias alone the master bias. With dark
 * scaling and scale factors {s0, s1, s2, s3} it is bias + s0 * d + s1 * d * (d - 2 * s2) for the
 * dark current d = dark - bias, a curve whose slope is s0 at d = s2. The flat divisor of each band
 * is read from index 5 of the master flat (FlatNormalizer). Results below 0 are clipped to 0 and
 * counted; getPassCount() gives that count. Samples are written to the light only in the pass run
 * with the pedestal settled (pedestalSkipped); a pass searching for the adaptive pedestal only
 * counts, so the light stays uncalibrated for the next pass.
 */
public class BiasDarkFlatCalibrator extends SwingWorker
{
	private Object[] light;
	private Object[] masterBias;
	private Object[] masterDark;
	private Object[] masterFlat;
	private boolean scaleDark;
	private double[] scaleFactors;
	private boolean pedestalSkipped;
	private double pedestalValue;
	private double lightNormalization;
	private int cropX, cropEndX, cropY, cropEndY;
	private int passCount;

	public BiasDarkFlatCalibrator(Object[] light, Object[] masterBias, Object[] masterDark, Object[] masterFlat,
			boolean scaleDark, double[] scaleFactors, boolean adaptivePedestal, boolean pedestalSkipped,
			double pedestalValue, double lightNormalization, int cropX, int cropEndX, int cropY, int cropEndY)
	{
		this.light = light;
		this.masterBias = masterBias;
		this.masterDark = masterDark;
		this.masterFlat = masterFlat;
		this.scaleDark = scaleDark && (scaleFactors != null) && (masterBias != null) && (masterDark != null);
		this.scaleFactors = scaleFactors;
		this.pedestalSkipped = pedestalSkipped;
		this.pedestalValue = pedestalValue;
		this.lightNormalization = lightNormalization;
		this.cropX = cropX;
		this.cropEndX = cropEndX;
		this.cropY = cropY;
		this.cropEndY = cropEndY;
	}

	/**
	 * The number of samples of the last pass that were clipped to 0.
	 */
	public int getPassCount()
	{
		return passCount;
	}

	private static Raster raster(Object[] frame)
	{
		return (frame == null) ? null : ((BufferedImage) frame[1]).getRaster();
	}

	protected Object[] calibrate()
	{
		WritableRaster out = ((BufferedImage) light[1]).getRaster();
		Raster bias = raster(masterBias), dark = raster(masterDark), flat = raster(masterFlat);
		double[] divisors = (masterFlat == null) ? null : (double[]) masterFlat[5];
		int type = out.getDataBuffer().getDataType();
		boolean integer = (type != DataBuffer.TYPE_FLOAT) && (type != DataBuffer.TYPE_DOUBLE);
		double max = (type == DataBuffer.TYPE_BYTE) ? 255.d : 65535.d;
		double pedestal = pedestalValue * lightNormalization;
		int w = cropEndX - cropX, bands = out.getNumBands();
		double[] l = new double[w], b = new double[w], d = new double[w], f = new double[w];
		int clipped = 0;
		for (int y = cropY; y < cropEndY; y++)
		{
			if (isCancelled())
			{
				return null;
			}
			for (int band = 0; band < bands; band++)
			{
				out.getSamples(cropX, y, w, 1, band, l);
				if (bias != null)
				{
					bias.getSamples(cropX, y, w, 1, band, b);
				}
				if (dark != null)
				{
					dark.getSamples(cropX, y, w, 1, band, d);
				}
				if (flat != null)
				{
					flat.getSamples(cropX, y, w, 1, band, f);
				}
				for (int x = 0; x < w; x++)
				{
					double v = l[x];
					if (scaleDark)
					{
						double dc = d[x] - b[x];
						v -= b[x] + scaleFactors[0] * dc + scaleFactors[1] * dc * (dc - 2.d * scaleFactors[2]);
					}
					else if (dark != null)
					{
						v -= d[x];
					}
					else if (bias != null)
					{
						v -= b[x];
					}
					if (flat != null && f[x] > 0.d && divisors[band] > 0.d)
					{
						v /= f[x] / divisors[band];
					}
					v += pedestal;
					if (v < 0.d)
					{
						clipped++;
						v = 0.d;
					}
					if (integer)
					{
						v = Math.min(max, Math.rint(v));
					}
					l[x] = v;
				}
				if (pedestalSkipped)
				{
					out.setSamples(cropX, y, w, 1, band, l);
				}
			}
			setProgress((int) (100L * (y - cropY) / Math.max(1, cropEndY - cropY)));
		}
		passCount = clipped;
		setProgress(100);
		return light;
	}

	@Override
	protected Object doInBackground()
	{
		return calibrate();
	}
}
