package flipboard.usage;

/**
 * What is being timed for the usage events: the item whose detail page is loading, and since when.
 */
public final class UsageTracker {
    /** The id of the item whose detail page is loading, or null. */
    public static volatile String loadItemId;
    /** When that load started (System.currentTimeMillis()), or 0 once it was reported. */
    public static volatile long loadStartTime;

    private UsageTracker() {
    }
}
