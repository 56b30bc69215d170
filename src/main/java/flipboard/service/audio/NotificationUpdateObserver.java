/*
 * Takes a finished notification from a stream, puts the media service in the foreground with it,
 * and then brings the lock-screen remote control in line with the player. The service, current
 * song and thumbnail come through the task and notification objects passed in at construction. The
 * RemoteControlClient is created and registered on the shared service the first time a player
 * exists. Later updates reuse it and only refresh playback state, transport buttons and metadata.
 */
package flipboard.service.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;

import flipboard.notifications.MediaPlayerNotification;
import flipboard.toolbox.rx.ObserverAdapter;

class NotificationUpdateObserver extends ObserverAdapter<Object> {

    final MediaNotificationUpdateTask task;
    final MediaPlayerNotification mpn;

    NotificationUpdateObserver(MediaNotificationUpdateTask task, MediaPlayerNotification mpn) {
        this.task = task;
        this.mpn = mpn;
    }

    @Override public void onNext(Object notification) {
        // The emitted item must be a Notification; anything else throws ClassCastException here.
        Notification foregroundNotification = (Notification) notification;
        task.service.startForeground(mpn.notificationId, foregroundNotification);
        MediaPlayerService service = task.service;
        Song currentSong = task.service.currentSong;
        Bitmap bitmap = mpn.thumbnail;
        // With no player, only the foreground call above takes effect and the remote control is
        // left untouched.
        if (service.player != null) {
            // The client is stored on the service, so it is built and registered with the
            // AudioManager just once per service.
            if (service.remoteControlClient == null) {
                Intent receiverIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                receiverIntent.setComponent(service.mediaButtonReceiver);
                service.remoteControlClient = new RemoteControlClient(
                        PendingIntent.getBroadcast(service, 0, receiverIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                service.audioManager.registerRemoteControlClient(service.remoteControlClient);
            }
            // 3 and 2 are the RemoteControlClient PLAYING and PAUSED states; any player state
            // other than PAUSED or STOPPED reports playing.
            int playbackState = 3;
            switch (service.player.state) {
            case PAUSED:
            case STOPPED:
                playbackState = 2;
            }
            service.remoteControlClient.setPlaybackState(playbackState);
            service.remoteControlClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                            RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                            RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
            // editMetadata(true) drops the old metadata first; currentSong is dereferenced, so it
            // must be set whenever a player exists.
            service.remoteControlClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentSong.artist)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentSong.title)
                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap)
                    .apply();
        }
    }
}
