package unnamed;

/**
 * Subtracts a master dark from a light, or with dark scaling the master bias and the scaled dark
 * current, as the common pass of BiasDarkFlatCalibrator does without a flat.
 */
public class BiasDarkCalibrator extends BiasDarkFlatCalibrator
{
	public BiasDarkCalibrator(Object[] light, Object[] masterBias, Object[] masterDark, boolean scaleDark,
			double[] scaleFactors,
			boolean adaptivePedestal, boolean pedestalSkipped, double pedestalValue, double lightNormalization,
			int cropX, int cropEndX, int cropY, int cropEndY)
	{
		super(light, masterBias, masterDark, null, scaleDark, scaleFactors, adaptivePedestal, pedestalSkipped, pedestalValue, lightNormalization,
				cropX, cropEndX, cropY, cropEndY);
	}
}
