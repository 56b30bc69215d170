// Stand-in for the YouTube Android Player API (no registry here serves it): the player service is the
// YouTube app, so it is available when that app is installed and enabled.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class YouTubeApiServiceUtil {
    static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private YouTubeApiServiceUtil() {
    }

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(YOUTUBE_PACKAGE, 0);
            return info.enabled ? YouTubeInitializationResult.SUCCESS : YouTubeInitializationResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return YouTubeInitializationResult.SERVICE_MISSING;
        }
    }
}
