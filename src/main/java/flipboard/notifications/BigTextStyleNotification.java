/*
 * Builds a notification that opens FlipboardUrlHandler with the action URL as data and shows its
 * whole text in the expanded big-text style. The image is optional: with no imageUrl a null bitmap
 * is emitted at once; otherwise it loads at 300x300 as a large icon with a 30 second timeout, and
 * any failure also becomes null. The map then builds the notification from that bitmap, so it is
 * always produced with or without an icon.
 */
package flipboard.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import flipboard.app.R;
import flipboard.service.FlipboardUrlHandler;
import flipboard.util.Load;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

public class BigTextStyleNotification extends FLNotification {

    /**
     * Seconds, not milliseconds; zero or below means use the current time.
     */
    final long timestampSeconds;

    String title;

    final String text;

    private final String imageUrl;

    private final String actionUrl;

    private final Bundle extras;

    public BigTextStyleNotification(int notificationId, String title, String text,
                                    String actionUrl, String imageUrl, long timestampSeconds, Bundle extras) {
        super(notificationId);

        this.title = title;
        this.text = text;
        this.actionUrl = actionUrl;
        this.imageUrl = imageUrl;
        this.timestampSeconds = timestampSeconds;
        this.extras = extras;
    }

    @Override
    protected final Observable<Notification> buildNotification(final Context context) {
        final Intent intent = new Intent(context, FlipboardUrlHandler.class);
        intent.putExtra("extra_notification_usage", extras);
        intent.putExtra("extra_notification_id", notificationId);
        if (actionUrl != null) {
            intent.setData(Uri.parse(actionUrl));
        }

        // Request code is the notification id, so FLAG_CANCEL_CURRENT replaces only the pending
        // intent of a notification with the same id.
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Skipping the loader when imageUrl is null avoids a request and still emits exactly one
        // null value, so the map below runs the same way in both cases.
        Observable<Bitmap> bitmap = imageUrl != null
                ? Load.createLoader(context).load(imageUrl)
                .forLargeIcon().observeBitmap(300, 300)
                .timeout(30L, TimeUnit.SECONDS)
                .onErrorReturn(nullOnError)
                : Observable.just((Bitmap) null);

        return bitmap.map(new Func1<Bitmap, Notification>() {
            @Override
            public Notification call(Bitmap bitmap) {
                builder.setContentIntent(pendingIntent);
                builder.setSmallIcon(R.drawable.notification_small_icon);
                builder.setColor(ContextCompat.getColor(context, R.color.brand_red));
                // A null bitmap leaves the notification without a large icon.
                builder.setLargeIcon(bitmap);
                // Seconds to milliseconds, e.g. 60 becomes 60,000; non-positive values use the
                // current time.
                long time = (timestampSeconds > 0)? timestampSeconds * 1000: System.currentTimeMillis();
                builder.setWhen(time);
                builder.setContentTitle(title);
                builder.setContentText(text);

                // Attaches itself to builder, so the full text shows when the notification is
                // expanded instead of the one truncated line.
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
                bigTextStyle.bigText(text);
                builder.setTicker(text);
                Notification notification = builder.build();
                // Dismissed automatically when the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                return notification;
            }
        });
    }
}
