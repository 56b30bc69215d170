/*
 * Wraps another FLNotification so it expires at a set time. Building is delegated to the wrapped
 * instance and the wrapper takes its id, so both refer to the same posted notification. show first
 * posts it through the base class and then schedules a wall-clock alarm that broadcasts the id to
 * NotificationExpirationReceiver, which cancels it.
 */
package flipboard.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import flipboard.app.FlipboardApplication;

import rx.Observable;

/** Wrapper that shows another FLNotification and sets an alarm for the NotificationExpirationReceiver at the given time */
public class ExpireNotification extends FLNotification {
    private final FLNotification wrappedNotification;
    /**
     * Wall-clock time in milliseconds since the epoch, as AlarmManager.RTC expects.
     */
    private final long triggerTime;

    public ExpireNotification(FLNotification wrappedNotification, long triggerTime) {
        // Sharing the wrapped id means the alarm later cancels exactly the notification this
        // wrapper posted.
        super(wrappedNotification.notificationId);
        this.wrappedNotification = wrappedNotification;
        this.triggerTime = triggerTime;
    }

    @Override
    protected final Observable<Notification> buildNotification(Context context) {
        return wrappedNotification.buildNotification(context);
    }

    @Override
    public final void show(Context context) {
        // super.show only subscribes to the build, so the alarm is set without waiting on or
        // checking the result of that build.
        super.show(context);

        Intent intent = new Intent(FlipboardApplication.instance, NotificationExpirationReceiver.class);
        intent.putExtra("extra_notification_id", notificationId);
        // Request code is the notification id with FLAG_CANCEL_CURRENT, so showing again with the
        // same id replaces the pending alarm intent instead of adding a second one.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(FlipboardApplication.instance, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) FlipboardApplication.instance.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; if the time passes while it sleeps, the cancel runs when
        // it next wakes.
        alarmManager.set(AlarmManager.RTC, triggerTime, alarmPendingIntent);
    }
}
