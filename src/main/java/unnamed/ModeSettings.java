package unnamed;

/**
 * Mode switches of the workflow: registration (alignment) on, star analysis mode off while
 * "4) REGISTER" runs.
 */
public class ModeSettings {
    public static boolean alignmentEnabled;
    public static boolean starAnalysisMode;
}
