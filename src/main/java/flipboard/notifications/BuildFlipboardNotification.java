/*
 * Builds a fixed notification from string resources that opens the main activity with reminder
 * extras and shows a bundled image in the big-picture style. Unlike the other subclasses it loads
 * nothing over the network: everything, including decoding the picture, runs synchronously inside
 * buildNotification, and the finished notification is wrapped in Observable.just.
 */
package flipboard.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import flipboard.app.R;
import flipboard.util.ActivityUtil;

import rx.Observable;

public class BuildFlipboardNotification extends FLNotification {

    public BuildFlipboardNotification() {
        // Fixed id 4, so each new show replaces the previous notification of this kind rather than
        // stacking, and the pending intent below uses the same request code.
        super(4);
    }

    @Override
    protected final Observable<Notification> buildNotification(Context context) {
        final String text = context.getResources().getString(R.string.flipboard_notification_text);
        // The ticker string serves as the title, while the notification text is used for body,
        // summary and ticker.
        final String ticker = context.getResources().getString(R.string.flipboard_notification_ticker);

        final Intent intent = ActivityUtil.buildMainIntent(context);
        // Extras read by the main activity on launch; the id lets it know which notification
        // opened it.
        intent.putExtra("extra_first_launch_start_page", 1);
        intent.putExtra("extra_from_reminder_notification", true);
        intent.putExtra("extra_notification_id", notificationId);
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.notification_small_icon);
        builder.setColor(ContextCompat.getColor(context, R.color.brand_red));
        builder.setContentTitle(ticker);
        builder.setContentText(text);
        builder.setDefaults(8);
        // White light, 800 ms on and 1200 ms off.
        builder.setLights(Color.WHITE, 800, 1200);

        NotificationCompat.BigPictureStyle notificationStyle = new NotificationCompat.BigPictureStyle(builder);
        // Decoded from a drawable resource on the calling thread each time the notification is
        // built.
        notificationStyle.bigPicture(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_large_icon));

        notificationStyle.setSummaryText(text);
        builder.setTicker(text);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Already built before anyone subscribes, so the Observable emits this one instance with
        // no delay.
        return Observable.just(notification);
    }
}
