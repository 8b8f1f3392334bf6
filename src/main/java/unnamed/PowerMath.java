package unnamed;

/**
 * Power function used by the patch matcher of the registration step.
 */
public class PowerMath {

    /**
     * Returns base raised to exponent, as Math.pow does.
     */
    public static double pow(double base, double exponent) {
        return Math.pow(base, exponent);
    }
}
