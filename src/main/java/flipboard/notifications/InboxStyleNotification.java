/*
 * Builds an Android notification that sums up several messages in one entry: the title, the first
 * message as collapsed text and each message as a line of the expanded inbox layout.
 * buildNotification first loads an optional large icon as an Observable, then maps it into the
 * finished notification. The result therefore emits only after the icon loads, fails or times out.
 * A tap launches FlipboardUrlHandler with the action URL and the usage extras.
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

/**
 * A notification that groups several notification messages: the title sums them up, and the expanded
 * notification lists one line for each message.
 */
public class InboxStyleNotification extends FLNotification {

    private final String actionUrl;

    private final String largeIconUrl;

    final String title;

    final String[] lines;

    private final Bundle extras;

    public InboxStyleNotification(int notificationId, String actionUrl, String largeIconUrl, String title,
                                  String[] lines, Bundle extras) {
        super(notificationId);
        this.actionUrl = actionUrl;
        this.largeIconUrl = largeIconUrl;
        this.title = title;
        this.lines = lines;
        this.extras = extras;
    }

    /**
     * Same as the main constructor with no large icon, so no image is loaded before the
     * notification is built.
     */
    public InboxStyleNotification(int notificationId, String actionUrl, String title, String[] lines, Bundle extras) {
        this(notificationId, actionUrl, null, title, lines, extras);
    }

    @Override
    protected final Observable<Notification> buildNotification(final Context context) {
        final Intent intent = new Intent(context, FlipboardUrlHandler.class);
        intent.putExtra("extra_notification_usage", extras);
        intent.putExtra("extra_notification_id", notificationId);
        if (actionUrl != null) {
            intent.setData(Uri.parse(actionUrl));
        }

        // The notification id doubles as the request code, giving each id its own PendingIntent;
        // FLAG_CANCEL_CURRENT replaces one left over from an earlier notification with the same
        // id.
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Load errors and the 30-second timeout are replaced by the value nullOnError gives,
        // instead of failing the stream; with no URL a null bitmap is emitted at once.
        Observable<Bitmap> bitmap = largeIconUrl != null
                ? Load.createLoader(context).load(largeIconUrl)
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
                builder.setLargeIcon(bitmap);
                builder.setWhen(System.currentTimeMillis());
                builder.setContentTitle(title);
                // With no lines the collapsed text is null. With three lines it shows lines[0] and
                // the count badge is 3; a single line sets no count.
                String firstLine = lines != null && lines.length > 0 ? lines[0] : null;
                builder.setContentText(firstLine);
                builder.setTicker(title);
                if (lines != null && lines.length > 1) {
                    builder.setNumber(lines.length);
                }

                // Passing the builder attaches the style, so build() below renders the expanded
                // list.
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);
                inboxStyle.setBigContentTitle(title);
                if (lines != null) {
                    for (String line : lines) {
                        inboxStyle.addLine(line);
                    }
                }
                Notification notification = builder.build();
                // Auto-cancel removes the notification once it is tapped.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                return notification;
            }
        });
    }
}
