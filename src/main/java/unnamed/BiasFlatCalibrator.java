package unnamed;

/**
 * Subtracts a master bias from a light and divides by the normalized master flat, as the common
 * pass of BiasDarkFlatCalibrator does without a dark.
 */
public class BiasFlatCalibrator extends BiasDarkFlatCalibrator
{
	public BiasFlatCalibrator(Object[] light, Object[] masterBias, Object[] masterFlat,
			boolean adaptivePedestal, boolean pedestalSkipped, double pedestalValue, double lightNormalization,
			int cropX, int cropEndX, int cropY, int cropEndY)
	{
		super(light, masterBias, null, masterFlat, false, null, adaptivePedestal, pedestalSkipped, pedestalValue, lightNormalization,
				cropX, cropEndX, cropY, cropEndY);
	}
}
