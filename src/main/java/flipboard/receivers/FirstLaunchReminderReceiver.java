/*
 * Runs the first-launch reminder: a repeating alarm that shows a notification to a user who is not
 * logged in. scheduleReminder sets an elapsed-realtime alarm from config delays that broadcasts
 * back to onReceive with the action "action_alarm_reminder". onReceive shows the notification and
 * bumps a shared-preferences counter while the count is below the configured maximum, the user is
 * logged out and the app is not in the foreground; otherwise it cancels the alarm. Every alarm
 * PendingIntent uses request code 270101 and this receiver, so scheduling, stopping and cancelling
 * refer to the same alarm. Work runs on the IO thread under a partial wake lock.
 */
package flipboard.receivers;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import flipboard.app.FlipboardApplication;
import flipboard.model.ConfigSetting;
import flipboard.notifications.BuildFlipboardNotification;
import flipboard.notifications.FLNotification;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AppStateHelper;
import flipboard.toolbox.usage.UsageEvent;

import static flipboard.toolbox.usage.UsageEvent.CommonEventData.type;

public class FirstLaunchReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The work is posted to the IO thread, and the wake lock keeps the CPU running until it
        // finishes.
        runWithWakeLock(context, new Runnable() {
            @TargetApi(16)
            @Override
            public void run() {
                // Below API 16 the broadcast is ignored and the alarm stays scheduled.
                if (Build.VERSION.SDK_INT < 16) {
                    return;
                }
                // Broadcasts without the action extra are ignored.
                String action = intent.getStringExtra("extra_alarm_action");
                if (action == null) {
                    return;
                }
                ConfigSetting configSetting = FlipboardManager.reloadConfigSetting();
                boolean isAppOpen = AppStateHelper.isForeground();
                boolean loggedIn = FlipboardManager.INSTANCE.getUser().isLoggedIn();
                if (action.equals("action_alarm_reminder")) {
                    // The count survives across alarms in shared preferences. With a maximum of 3,
                    // it shows on counts 0, 1 and 2, and the fourth firing cancels the alarm.
                    int timesFirstLaunchReminderShown = FlipboardManager.getSharedPrefs().getInt("pref_times_first_launch_reminder_shown", 0);
                    if (timesFirstLaunchReminderShown < configSetting.FirstRunNotificationMaxTimes && !loggedIn && !isAppOpen) {
                        // show notification
                        trackReminderEvent(UsageEvent.EventAction.trigger_notification);
                        new BuildFlipboardNotification().show(context);
                        FlipboardManager.getSharedPrefs().edit().putInt("pref_times_first_launch_reminder_shown", timesFirstLaunchReminderShown + 1).apply();
                    } else {
                        // cancel the alarm once shown {max} times, the user is logged in or the app is in the foreground
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(FlipboardApplication.instance, 270101, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        // The received intent and request code 270101 match the scheduled
                        // PendingIntent, so this cancel stops the repeating alarm.
                        AlarmManager alarmManager = (AlarmManager) FlipboardApplication.instance.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(pendingIntent);
                    }
                }
            }
        });
    }

    public static void scheduleReminder(Context context) {
        runWithWakeLock(context, new Runnable() {
            @Override
            public final void run() {
                ConfigSetting configSetting = FlipboardManager.reloadConfigSetting();
                // Config delays are in seconds; e.g. 3600 becomes 3,600,000 ms.
                long reminderDelay = configSetting.FirstRunNotificationInitialDelay * 1000L;
                long repeatInterval = configSetting.FirstRunNotificationRepeatDelay * 1000L;
                Intent intent = new Intent(FlipboardApplication.instance, FirstLaunchReminderReceiver.class);
                intent.putExtra("extra_alarm_action", "action_alarm_reminder");
                // FLAG_CANCEL_CURRENT replaces any earlier reminder PendingIntent, so scheduling
                // again restarts the timing.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(FlipboardApplication.instance, 270101, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager alarmManager = (AlarmManager) FlipboardApplication.instance.getSystemService(Context.ALARM_SERVICE);
                // A positive interval gives an inexact repeating alarm; zero or less fires once.
                // ELAPSED_REALTIME does not wake the device, so delivery waits until it is awake.
                if (repeatInterval > 0) {
                    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + reminderDelay, repeatInterval, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + reminderDelay, pendingIntent);
                }
                trackReminderEvent(UsageEvent.EventAction.schedule_notification);
            }
        });
    }

    public static void cancelReminder(Context context) {
        Intent intent = new Intent(FlipboardApplication.instance, FirstLaunchReminderReceiver.class);
        // PendingIntent matching ignores extras, so this intent without the action extra still
        // matches the scheduled one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(FlipboardApplication.instance, 270101, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) FlipboardApplication.instance.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // Also removes any shown notification with id 4.
        FLNotification.cancelNotification(context, 4);
    }

    /**
     * Called when the reminder notification is clicked; sets the pending navigation and records the click.
     */
    public static void trackNotificationClick() {
        // Navigation is set at once on the caller's thread, while the click event is logged on the
        // IO thread.
        FlipboardManager.setPendingNavigation("reminder_notification");
        FlipboardManager.postOnIoRunnable(new Runnable() {
            @Override
            public final void run() {
                trackReminderEvent(UsageEvent.EventAction.click_notification);
            }
        });
    }

    private static void runWithWakeLock(Context context, final Runnable runnable) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FLIPBOARD");
        // Acquired on the caller's thread and released in finally, so the lock is freed even if
        // the work throws.
        wakeLock.acquire();
        FlipboardManager.postOnIoRunnable(new Runnable() {
            @Override
            public final void run() {
                try {
                    runnable.run();
                } finally {
                    wakeLock.release();
                }
            }
        });
    }

    static void trackReminderEvent(UsageEvent.EventAction action) {
        // Every reminder event is logged in the firstlaunch category with type "reminder".
        UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch)
                .set(type, "reminder")
                .submit();
    }
}
