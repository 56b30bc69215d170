/*
 * Cancels the notification whose id arrives in the extra_notification_id extra, as scheduled by
 * ExpireNotification's alarm; a missing extra reads as -1 and is ignored.
 */
package flipboard.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Broadcast receiver that kills a notification */
public class NotificationExpirationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("extra_notification_id", -1);
        if (id >= 0) {
            FLNotification.cancelNotification(context, id);
        }
    }
}
