package unnamed;

/**
 * Root mean square of the values of an array, as shown in the results table (for example of an
 * x/y pair: sqrt((x^2 + y^2) / 2)).
 */
public class RmsCalculator {

    public static float rms(float[] values) {
        double sum = 0.0d;
        for (int i = 0; i < values.length; i++)
            sum += (double) values[i] * values[i];
        return (float) Math.sqrt(sum / values.length);
    }

    public static float rms(double[] values) {
        double sum = 0.0d;
        for (int i = 0; i < values.length; i++)
            sum += values[i] * values[i];
        return (float) Math.sqrt(sum / values.length);
    }
}
