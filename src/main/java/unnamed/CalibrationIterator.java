package unnamed;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Steers the passes of a calibrator for the adaptive data pedestal. A pass run before the
 * pedestal is settled only counts the samples that clip to 0. The first such pass, at pedestal 0,
 * counts the clipping without pedestal; while samples clip, the pedestal starts at the noise of
 * the master the light is evaluated against and doubles each pass, up to MAX_SEARCH_PASSES. Then
 * one more pass with the settled pedestal writes the light; when samples still clip then, the
 * pedestal clipping warning is made pending for the end of the busy state.
 */
public class CalibrationIterator
{
	static final int MAX_SEARCH_PASSES = 16;

	/**
	 * Returns {Boolean repeat, Double pedestalValue, Boolean pedestalSkipped, Long sampleCount,
	 * Long sampleTotal, Boolean pedestalWarningShown, Integer pedestalCounter} for the next pass.
	 * passCount is the clipped count of the pass just run, sampleCount the clipped count without
	 * pedestal and sampleTotal the number of samples calibrated; pedestalValue is normalized (1 =
	 * full scale of the light). With saveIntermediate the calibrated light is written to the
	 * working directory as a 32-bit FITS file after the final pass.
	 */
	public static Object[] evaluatePass(Object[] light, Object[] master, boolean repeat, boolean adaptivePedestal,
			int pedestalCounter, int passCount, double pedestalValue, boolean pedestalSkipped,
			boolean saveIntermediate, boolean pedestalWarningShown, long sampleCount, long sampleTotal)
	{
		if (pedestalSkipped)
		{
			// the pass that wrote the light
			if (adaptivePedestal)
			{
				ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal: " + FluxFormatter.format(pedestalValue, 10)
						+ ", samples clipping to 0: " + passCount + " of " + sampleTotal + " (without pedestal: "
						+ sampleCount + ")");
				if (passCount > 0)
				{
					FrameCalibrationWorker.clippedWithPedestal = passCount;
					FrameCalibrationWorker.clippedWithoutPedestal = sampleCount;
					FrameCalibrationWorker.warningFileName = String.valueOf(light[2]);
					pedestalWarningShown = true;
				}
			}
			if (saveIntermediate)
			{
				saveCalibratedLight(light);
			}
			return new Object[] { false, pedestalValue, true, sampleCount, sampleTotal, pedestalWarningShown,
					pedestalCounter };
		}
		pedestalCounter++;
		if (pedestalCounter == 1)
		{
			BufferedImage image = (BufferedImage) light[1];
			int[] crop = (int[]) light[15];
			sampleCount = passCount;
			sampleTotal = (long) (image.getWidth() - crop[0] - crop[1]) * (image.getHeight() - crop[2] - crop[3])
					* image.getRaster().getNumBands();
		}
		if (passCount == 0 || pedestalCounter >= MAX_SEARCH_PASSES)
		{
			return new Object[] { true, pedestalValue, true, sampleCount, sampleTotal, pedestalWarningShown,
					pedestalCounter };
		}
		if (pedestalValue == 0.d)
		{
			double noise = 0.d;
			for (double v : (double[]) master[40])
			{
				noise = Math.max(noise, v);
			}
			pedestalValue = Math.max(noise / ArrayStatistics.getNormalization(master), 1.d / 65535.d);
		}
		else
		{
			pedestalValue = 2.d * pedestalValue;
		}
		ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal: " + passCount
				+ " samples clip to 0, trying pedestal " + FluxFormatter.format(pedestalValue, 10));
		return new Object[] { true, pedestalValue, false, sampleCount, sampleTotal, pedestalWarningShown,
				pedestalCounter };
	}

	/**
	 * Writes the light as &lt;name&gt;-calibrated.fits into the working directory, reporting a failure
	 * on the console.
	 */
	static void saveCalibratedLight(Object[] light)
	{
		File file = calibratedFile(String.valueOf(light[0]));
		try
		{
			FrameWriter.write(light, file, -32, null);
			ConsolePanel.writeLine("2) CALIBRATE: saved calibrated light: " + file);
		}
		catch (Exception e)
		{
			ConsolePanel.writeLine("2) CALIBRATE: could not save calibrated light " + file + ": " + e.getMessage());
		}
	}

	/**
	 * The file in the working directory that holds the calibrated light of the file name:
	 * &lt;name without extension&gt;-calibrated.fits.
	 */
	static File calibratedFile(String fileName)
	{
		String name = fileName;
		if (name.lastIndexOf('.') > 0)
		{
			name = name.substring(0, name.lastIndexOf('.'));
		}
		return new File(AppPreferences.workingDirectory, name + "-calibrated.fits");
	}
}
