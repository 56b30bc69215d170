// Stand-in for com.google.android.gms:play-services-analytics (no registry here serves it): keeps the
// campaign (install referrer) that the Play store broadcast (INSTALL_REFERRER) carried.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String campaign = intent.getStringExtra("referrer");
        if (campaign != null) {
            context.getSharedPreferences("com.google.android.gms.analytics.prefs", Context.MODE_PRIVATE).edit().putString("campaign", campaign).apply();
        }
    }
}
