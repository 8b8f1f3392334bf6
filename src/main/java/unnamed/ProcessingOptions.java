package unnamed;

/**
 * Global processing options, set by the step that runs: registration enabled, analysis enabled.
 */
public class ProcessingOptions {
    public static boolean registrationEnabled;
    public static boolean analysisEnabled;
}
