package unnamed;

import java.awt.image.BufferedImage;

/**
 * Divides a whole light by the normalized master flat in a single pass without pedestal, as the
 * common pass of BiasDarkFlatCalibrator does with the flat alone.
 */
public class FlatCalibrator extends BiasDarkFlatCalibrator
{
	public FlatCalibrator(Object[] light, Object[] masterFlat, double lightNormalization)
	{
		super(light, null, null, masterFlat, false, null, false, true, 0.d, lightNormalization, 0,
				((BufferedImage) light[1]).getWidth(), 0, ((BufferedImage) light[1]).getHeight());
	}
}
