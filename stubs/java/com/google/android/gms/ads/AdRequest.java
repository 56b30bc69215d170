// Stand-in for com.google.android.gms:play-services-ads (no registry here serves it).
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }
}
