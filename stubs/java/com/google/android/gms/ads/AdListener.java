// Stand-in for com.google.android.gms:play-services-ads (no registry here serves it).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
