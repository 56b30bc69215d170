package flipboard.service;

import android.content.Context;

import flipboard.util.Log;

public abstract class PushServiceManager {
    public static Log log = Log.getLog("push notification");
    protected Context context;

    /**
     * Shared by all subclasses; while false, only logged-in users are eligible for push.
     */
    protected static boolean enabled = true;

    /**
     * Push is handled for a logged-in user, or for any user while {@code enabled} is set.
     */
    protected static boolean isUserEligible(User user) {
        // A null user is never eligible.
        return user != null && (user.isLoggedIn() || enabled);
    }

    public PushServiceManager(Context context) {
        this.context = context;
    }

    public abstract boolean onContextReady(Context context);

    public abstract void onPushStart();

    public abstract void onUserChanged(User user);

    public abstract void onUserLogout(User previousUser);

    public abstract void onNotificationOpened();
}
