package unnamed;

/**
 * Subtracts a master dark from a light inside the crop window, adding the pedestal, as the common
 * pass of BiasDarkFlatCalibrator does with the dark alone.
 */
public class DarkCalibrator extends BiasDarkFlatCalibrator
{
	public DarkCalibrator(Object[] light, Object[] masterDark,
			boolean adaptivePedestal, boolean pedestalSkipped, double pedestalValue, double lightNormalization,
			int cropX, int cropEndX, int cropY, int cropEndY)
	{
		super(light, null, masterDark, null, false, null, adaptivePedestal, pedestalSkipped, pedestalValue, lightNormalization,
				cropX, cropEndX, cropY, cropEndY);
	}
}
