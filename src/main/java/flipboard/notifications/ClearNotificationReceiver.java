/*
 * Reads the id from the extra_clear_id extra, defaulting to -1 when absent, and hands it to
 * NotificationIntentHelper.clearNotification.
 */
package flipboard.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Broadcast receiver that kills a notification */
public class ClearNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("extra_clear_id", -1);
        NotificationIntentHelper.clearNotification(context, id);
    }
}
