// Stand-in for com.moat.analytics.mobile (Moat ad measurement; no registry here serves it): tracks the
// viewability of one displayed ad between startTracking() and stopTracking(). Nothing is sent anywhere.
package com.moat.analytics.mobile;

public interface NativeDisplayTracker {
    void stopTracking();
}
