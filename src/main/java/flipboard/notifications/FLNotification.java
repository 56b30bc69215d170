/*
 * Base for notifications whose content may need asynchronous work such as image loading.
 * Subclasses return an Observable from buildNotification; prepareNotification copies deleteIntent
 * onto each built notification and applies NetworkManager's forTask transformer. show subscribes
 * to that chain and posts each non-null result to NotificationManager under notificationId, so a
 * later post with the same id replaces the earlier one, and cancelNotification removes it by the
 * same id.
 */
package flipboard.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import flipboard.io.NetworkManager;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.util.FlipboardUtil;
import flipboard.util.Log;

import rx.Observable;
import rx.functions.Func1;

/**
 * Base class to build and show a notification.
 * Subclasses implement the #buildNotification method to create the actual {@link android.app.Notification}.
 */
public abstract class FLNotification {
    /**
     * Shared by every subclass for debug output.
     */
    public static final Log log = Log.getLog("notification");

    /**
     * Used both as the NotificationManager id and as the PendingIntent request code in subclasses.
     */
    public int notificationId;

    public static int defaultLimit = 7;

    /**
     * Copied onto every built notification in prepareNotification; when null it clears any delete
     * intent the subclass set.
     */
    PendingIntent deleteIntent;

    /**
     * Error handler for image loads: turns any throwable into a null bitmap so the chain continues
     * instead of ending in onError, and subclasses then check the bitmap for null.
     */
    protected static final Func1<Throwable, ? extends Bitmap> nullOnError = new Func1<Throwable, Bitmap>() {
        @Override
        public final Bitmap call(Throwable ignore) {
            return null;
        }
    };

    /** @param notificationId identifier used to show and cancel the notification */
    public FLNotification(int notificationId) {
        this.notificationId = notificationId;
    }

    /** Builds the notification and attaches the delete intent to it */
    public final Observable<Notification> prepareNotification(Context context) {
        return buildNotification(context)
                .map(new Func1<Notification, Notification>() {
                    @Override
                    public Notification call(Notification notification) {
                        // Guards against a build that emits null, which show then skips as well.
                        if (notification != null) {
                            notification.deleteIntent = deleteIntent;
                        }
                        return notification;
                    }
                }).compose(NetworkManager.instance.<Notification>forTask("Notification images"));
    }

    /** Show the notification as configured by {link #buildNotification(Context) buildNotification} */
    public void show(final Context context) {
        prepareNotification(context).subscribe(new ObserverAdapter<Notification>() {
            @Override
            public void onNext(Notification notification) {
                // A null result posts nothing.
                if (notification != null) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    try {
                        // Posting with an id already shown updates that notification in place.
                        notificationManager.notify(notificationId, notification);
                    } catch (SecurityException ex) {
                        // A SecurityException from the system is reported, with the notification's
                        // text form attached, instead of crashing the subscriber.
                        FlipboardUtil.reportCrash(new RuntimeException(ex), notification.toString());
                    }
                }
            }
        });
    }

    public static void cancelNotification(final Context context, int notificationId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id that is not showing does nothing.
        nm.cancel(notificationId);
    }

    protected abstract Observable<Notification> buildNotification(Context context);
}
