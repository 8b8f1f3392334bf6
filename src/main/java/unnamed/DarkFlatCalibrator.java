package unnamed;

/**
 * Subtracts a master dark from a light and divides by the normalized master flat, as the common
 * pass of BiasDarkFlatCalibrator does without a bias.
 */
public class DarkFlatCalibrator extends BiasDarkFlatCalibrator
{
	public DarkFlatCalibrator(Object[] light, Object[] masterDark, Object[] masterFlat,
			boolean adaptivePedestal, boolean pedestalSkipped, double pedestalValue, double lightNormalization,
			int cropX, int cropEndX, int cropY, int cropEndY)
	{
		super(light, null, masterDark, masterFlat, false, null, adaptivePedestal, pedestalSkipped, pedestalValue, lightNormalization,
				cropX, cropEndX, cropY, cropEndY);
	}
}
