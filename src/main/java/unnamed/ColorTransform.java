package unnamed;

/**
 * Colour saturation transform of one pixel, used by the multi-channel display filter.
 */
public class ColorTransform {

	/**
	 * Scales the distance of each channel from the mean of the channels by weight (1 keeps the
	 * colour, above 1 saturates, 0 gives grey) and clamps the result to 0..maxValue.
	 *
	 * @return a new array with one value per channel
	 */
	public static double[] transform(double[] channelValues, double weight, double maxValue) {
		double mean = 0.d;
		for (double value : channelValues) {
			mean += value;
		}
		mean /= channelValues.length;
		double[] result = new double[channelValues.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = Math.min(maxValue, Math.max(0.d, mean + (channelValues[i] - mean) * weight));
		}
		return result;
	}
}
