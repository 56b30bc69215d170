/*
 * Timer task that refreshes the media player notification. Under the service's lock it reads
 * whether playback is under way. It then builds a notification for the current song and subscribes
 * to its preparation with an observer that holds this task and the notification.
 */
package flipboard.service.audio;

import flipboard.notifications.MediaPlayerNotification;

import java.util.TimerTask;

class MediaNotificationUpdateTask extends TimerTask {

    final MediaPlayerService service;
    final boolean showTicker;

    MediaNotificationUpdateTask(MediaPlayerService service) {
        this.service = service;
        showTicker = false;
    }


    @Override
    public void run() {
        boolean mediaPlaying;
        synchronized (service) {
            // With no player there is nothing to show, so the run ends without building a
            // notification.
            if (service.player == null) {
                return;
            }
            // Counts as playing while a stream is preparing and no stop was asked, or when the
            // player is started or prepared.
            mediaPlaying =
                    (service.preparingStream && !service.stopRequested)
                    || (service.player.state == FLMediaPlayer.PlayerState.STARTED)
                    || (service.player.state == FLMediaPlayer.PlayerState.PREPARED);
        }
        // Built outside the lock, so the slow notification preparation does not hold up the
        // service.
        MediaPlayerNotification mpn = new MediaPlayerNotification(showTicker, service.currentSong, mediaPlaying);
        mpn.prepareNotification(service.getBaseContext()).subscribe(new NotificationUpdateObserver(this, mpn));
    }

}
