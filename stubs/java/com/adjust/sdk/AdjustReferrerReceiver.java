// Stand-in for com.adjust.sdk:adjust-android (no registry here serves it): keeps the install referrer
// that the Play store broadcast (INSTALL_REFERRER) carried.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            context.getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE).edit().putString("referrer", referrer).apply();
        }
    }
}
