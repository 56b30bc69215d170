/*
 * Builds the audio player notification for one song using custom collapsed and expanded
 * RemoteViews layouts. Tapping it opens AudioPlayerActivity; the close, previous, play/pause, next
 * and stop buttons each send MediaPlayerService a different audio_action code. Cover art is loaded
 * at the large size with a 5 second timeout, and a missing URL or failed load falls back to a
 * bundled drawable, so the map always receives a bitmap. That bitmap is scaled into a small and a
 * large square, and the small copy is also kept in the public thumbnail field.
 */
package flipboard.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import flipboard.activities.AudioPlayerActivity;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.audio.MediaPlayerService;
import flipboard.service.audio.Song;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.util.Load;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

public class MediaPlayerNotification extends FLNotification {

    /**
     * Must be non-null; title, artist, description and imageUrl are read from it, and null title
     * or artist are shown as empty text.
     */
    Song song;
    /**
     * Replaced each time a notification is built with the small square copy of the cover art; null
     * until the first build.
     */
    public Bitmap thumbnail;

    /**
     * When false no ticker is set, so updating the notification does not flash the song name
     * again.
     */
    boolean showTicker;
    /**
     * Decides both the play/pause icon and which service action that button sends.
     */
    boolean isPlaying;

    public MediaPlayerNotification(boolean shouldShowTicker, Song song ,boolean isPlaying) {
        // Fixed id 3, so each new player notification replaces the previous one instead of adding
        // another.
        super(3);
        showTicker = shouldShowTicker;
        this.song = song;
        this.isPlaying = isPlaying;
    }

    @Override
    protected final  Observable<Notification> buildNotification(final Context context) {
        // Logs null instead of the thread check when FlipboardManager.INSTANCE is not yet set.
        log.debug("buildAndStartNOtification running on UI Thread ? %s", (FlipboardManager.INSTANCE != null) ? FlipboardManager.isMainThread() : null);
        Intent intent = new Intent(context, AudioPlayerActivity.class);
        intent.putExtra("extra_notification_id", notificationId);

        // Request code 0 with FLAG_CANCEL_CURRENT, so each build cancels the previous content
        // intent and installs a fresh one.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Artist "A" and title "B" give "A - B"; with a null artist the title alone is used.
        final String name = song.artist != null ? song.artist + " - " + song.title : song.title;
        // Edge lengths converted from dp to pixels for this screen, for the collapsed and expanded
        // images.
        final int SMALL = AndroidUtil.dpToPx(70.0F, context);
        final int LARGE = AndroidUtil.dpToPx(125.0F, context);

        // Both branches end in a non-null bitmap, so the scaling below can rely on one; the
        // shorter 5 second timeout falls back to the bundled art sooner than the other
        // notifications do.
        Observable<Bitmap> imageLoader = song.imageUrl != null ?
                Load.createLoader(context).load(song.imageUrl).observeBitmap(LARGE, LARGE).timeout(5, TimeUnit.SECONDS).onErrorReturn(new Func1<Throwable, Bitmap>() {
                            @Override
                            public Bitmap call(Throwable ignore) {
                                return BitmapFactory.decodeResource(context.getResources(), R.drawable.audio_notification_large);
                            }
                        }
                ) : Observable.just(BitmapFactory.decodeResource(context.getResources(), R.drawable.audio_notification_large));
        return imageLoader.map(new Func1<Bitmap, Notification>() {
            @Override
            public Notification call(Bitmap bitmap) {
                builder.setContentIntent(contentIntent);
                builder.setSmallIcon(R.drawable.notification_small_icon);
                builder.setColor(ContextCompat.getColor(context, R.color.brand_red));
                builder.setWhen(System.currentTimeMillis());

                // Setting no ticker leaves the status bar quiet for updates such as play or pause.
                if (showTicker) {
                    builder.setTicker(name);
                }

                // Attached to builder; the expanded text is the song name plus description, though
                // the custom content views are also set below.
                NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle(builder);

                String message = name;
                // Name "A - B" and description "Live" give "A - B\n\nLive"; a null or empty
                // description leaves just the name.
                if (song.description != null && song.description.length() > 0) {
                    message = Format.format("%s\n\n%s", name, song.description);
                }

                notificationStyle.bigText(message);

                int smallView = SMALL;
                int largeView = LARGE;

                // All six service intents differ only in extras, which PendingIntent matching
                // ignores, so each needs its own request code (62234 to 62239) to stay a separate
                // intent; FLAG_UPDATE_CURRENT keeps an existing one but refreshes its extras.
                Intent pauseIntent = new Intent(context, MediaPlayerService.class);
                pauseIntent.putExtra("audio_action", 1001);
                PendingIntent pauseActionIntent = PendingIntent.getService(context, 62234, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent playIntent = new Intent(context, MediaPlayerService.class);
                playIntent.putExtra("audio_action", 1004);
                PendingIntent playActionIntent = PendingIntent.getService(context, 62237, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent nextIntent = new Intent(context, MediaPlayerService.class);
                nextIntent.putExtra("audio_action", 1002);
                PendingIntent nextActionIntent = PendingIntent.getService(context, 62235, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent prevIntent = new Intent(context, MediaPlayerService.class);
                prevIntent.putExtra("audio_action", 1003);
                PendingIntent prevActionIntent = PendingIntent.getService(context, 62236, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent closeIntent = new Intent(context, MediaPlayerService.class);
                closeIntent.putExtra("audio_action", 1005);
                PendingIntent closeActionIntent = PendingIntent.getService(context, 62238, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent stopIntent = new Intent(context, MediaPlayerService.class);
                stopIntent.putExtra("audio_action", 1006);
                PendingIntent stopActionIntent = PendingIntent.getService(context, 62239, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notification;
                RemoteViews smallContentView = new RemoteViews(context.getPackageName(), R.layout.media_player_notification_small);
                RemoteViews expandedContentView = new RemoteViews(context.getPackageName(), R.layout.media_player_notification_expanded);

                // Scaled without filtering into a square, so art that is not square is stretched
                // to fit.
                thumbnail = Bitmap.createScaledBitmap(bitmap, smallView, smallView, false);
                smallContentView.setImageViewBitmap(flipboard.app.R.id.image, thumbnail);
                expandedContentView.setImageViewBitmap(flipboard.app.R.id.image, Bitmap.createScaledBitmap(bitmap, largeView, largeView, false));
                // Below API 21 the stop icon in the expanded layout is tinted white through
                // setColorFilter.
                if (Build.VERSION.SDK_INT < 21) {
                    expandedContentView.setInt(R.id.notification_stop, "setColorFilter", Color.WHITE);
                }

                // Both layouts get the same text, click handlers and play/pause state so the
                // collapsed and expanded views stay consistent.
                for (RemoteViews contentView : new RemoteViews[]{smallContentView, expandedContentView}) {
                    contentView.setTextViewText(flipboard.app.R.id.title, song.title != null ? song.title : "");
                    contentView.setTextViewText(R.id.notification_artist, song.artist != null ? song.artist : "");
                    contentView.setOnClickPendingIntent(R.id.notification_close, closeActionIntent);
                    contentView.setOnClickPendingIntent(R.id.notification_prev, prevActionIntent);
                    // While playing the button sends the pause action and shows the pause icon;
                    // otherwise it sends play and shows the play icon.
                    contentView.setOnClickPendingIntent(R.id.notification_play_pause, (isPlaying) ? pauseActionIntent : playActionIntent);
                    contentView.setImageViewResource(R.id.notification_play_pause, (isPlaying) ? R.drawable.audio_notification_pause : R.drawable.audio_notification_play);
                    contentView.setOnClickPendingIntent(R.id.notification_next, nextActionIntent);
                    contentView.setOnClickPendingIntent(R.id.notification_stop, stopActionIntent);
                    // Spoken label matches the action the button currently performs.
                    contentView.setContentDescription(R.id.notification_play_pause, context.getString(isPlaying ? R.string.pause : R.string.play));
                }
                // The small layout becomes the collapsed content of the notification.
                builder.setContent(smallContentView);
                notification = builder.build();
                // bigContentView exists only from API 16, so older versions show the small layout
                // alone.
                if (Build.VERSION.SDK_INT >= 16) {
                    // The expanded layout is set directly on the built notification.
                    notification.bigContentView = expandedContentView;
                }
                // No auto-cancel flag is added, so tapping the notification does not dismiss it.
                return notification;
            }
        });
    }
}
