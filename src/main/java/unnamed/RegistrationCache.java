package unnamed;

/**
 * Holds the registration of the last save run of the registered lights. The save panel clears
 * it before every run, so a run never reuses the data of an earlier one.
 */
public class RegistrationCache {

    /**
     * One row per saved light: {File written, double[][] light to reference transform, double[]
     * distortion parameters or null}. Null while no save run has completed.
     */
    public static Object[][] cachedRegistration;
}
