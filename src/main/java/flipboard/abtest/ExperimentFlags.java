package flipboard.abtest;

public class ExperimentFlags {
    /**
     * Experiments.applyServerExperiments sets these two flags; all flags start false.
     */
    public static boolean experiment240Enabled = false;
    public static boolean experiment246Enabled = false;
    /** Whether a partner's end card offers to return to the main screen (off unless an experiment turns it on). */
    public static boolean returnToMainEnabled = false;
}
