// Stand-in for com.facebook.android:audience-network-sdk (no registry here serves it): an ad.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void destroy();
}
