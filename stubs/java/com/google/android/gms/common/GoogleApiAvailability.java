// Stand-in for com.google.android.gms:play-services-base (no registry here serves it). The stand-ins in
// com.google.android.gms serve the app's Google sign-in themselves, so the services count as available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Unlike Play services, gives SUCCESS for any context without checking the device.
        return context != null ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
