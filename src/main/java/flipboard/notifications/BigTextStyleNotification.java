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

import flipboard.service.FlipboardUrlHandler;
import flipboard.util.Load;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

public class BigTextStyleNotification extends FLNotification {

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

        final PendingIntent pendingIntent =
                PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Observable<Bitmap> bitmap = imageUrl != null
                ? Load.createLoader(context).load(imageUrl)
                .forLargeIcon().observeBitmap(300, 300)
                .d(30L, TimeUnit.SECONDS)
                .e(nullOnError)
                : Observable.a((Bitmap) null);

        return bitmap.d(new Func1<Bitmap, Notification>() {
            @Override
            public Notification call(Bitmap bitmap) {
                builder.d = pendingIntent;
                builder.a(2130837779);
                builder.z = ContextCompat.c(context, 2131820568);
                builder.g = bitmap;
                long time = (timestampSeconds > 0)? timestampSeconds * 1000: System.currentTimeMillis();
                builder.a(time);
                builder.a(title);
                builder.b(text);

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
                bigTextStyle.a(text);
                builder.c(text);
                Notification notification = builder.a();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                return notification;
            }
        });
    }
}
