// Stand-in for com.adjust.sdk:adjust-android (attribution; no registry here serves it). Nothing is sent
// anywhere: it counts the app's sessions as Adjust does (a new session after 30 minutes in the background).
package com.adjust.sdk;

import android.os.SystemClock;

public class Adjust {
    private static final long SESSION_INTERVAL_MS = 30 * 60 * 1000L;

    private static long lastPausedAt = -1;
    private static int sessionCount;
    private static boolean resumed;

    public static synchronized void onResume() {
        long now = SystemClock.elapsedRealtime();
        if (lastPausedAt < 0 && sessionCount == 0 || lastPausedAt >= 0 && now - lastPausedAt > SESSION_INTERVAL_MS) {
            sessionCount++;
        }
        resumed = true;
    }

    public static synchronized void onPause() {
        if (resumed) {
            lastPausedAt = SystemClock.elapsedRealtime();
            resumed = false;
        }
    }
}
