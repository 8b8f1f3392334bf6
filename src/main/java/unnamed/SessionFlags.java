package unnamed;

/**
 * Done flags of the current session. They are cleared when "4) REGISTER" starts and set by the
 * registration worker when its star matching and its analysis of the results are done.
 */
public class SessionFlags {
    public static boolean starsDone;
    public static boolean analysisDone;
}
