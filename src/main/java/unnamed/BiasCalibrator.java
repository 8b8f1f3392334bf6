package unnamed;

/**
 * Subtracts a master bias from a light inside the crop window, adding the pedestal, as the
 * common pass of BiasDarkFlatCalibrator does with the bias alone.
 */
public class BiasCalibrator extends BiasDarkFlatCalibrator
{
	public BiasCalibrator(Object[] light, Object[] masterBias,
			boolean adaptivePedestal, boolean pedestalSkipped, double pedestalValue, double lightNormalization,
			int cropX, int cropEndX, int cropY, int cropEndY)
	{
		super(light, masterBias, null, null, false, null, adaptivePedestal, pedestalSkipped, pedestalValue, lightNormalization,
				cropX, cropEndX, cropY, cropEndY);
	}
}
