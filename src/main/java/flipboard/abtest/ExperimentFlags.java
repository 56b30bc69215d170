package flipboard.abtest;

public class ExperimentFlags {
    public static boolean experiment240Enabled = false;
    public static boolean experiment246Enabled = false;
}
