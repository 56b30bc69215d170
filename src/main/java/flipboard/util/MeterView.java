package flipboard.util;

/**
 * A view shown when a partner's article meter runs out (interstitial, road block), which sends the user
 * to sign in or subscribe to the partner's service.
 */
public interface MeterView {
    /** The service whose meter this view stands for. */
    String getService();

    /** Which metering view this is, for usage events. */
    MeteringHelper.MeteringViewUsageType getViewType();

    /** Records how the user left the view. */
    void setExitPath(MeteringHelper.ExitPath exitPath);
}
