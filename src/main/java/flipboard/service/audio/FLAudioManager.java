/*
 * Commands from the app reach the player service through withService, which runs a command at once
 * when the service is bound and otherwise stores it as the one pending action, starts and binds
 * the service, and runs it from onServiceConnected. Once connected, the manager observes the
 * service and re-posts each service message to its own observers as the AudioMessage of the same
 * name. A STOP_SERVICE message also ends the observation, unbinds and clears the service field.
 * The state getters read the volatile service field once into a local and answer with a default
 * when no service is bound.
 */
package flipboard.service.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.toolbox.Observable;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageHelper;
import flipboard.util.Log;

/**
 * The app's side of audio playback: starts and binds the {@link MediaPlayerService}, asks it to play, pause and
 * stop, and passes the service's messages on to its own observers (as {@link AudioMessage}s).
 */
public class FLAudioManager extends Observable<FLAudioManager, FLAudioManager.AudioMessage, Object>
        implements Observer<MediaPlayerService, MediaPlayerService.MediaPlayerMessage, Object> {

    public static final Log log = Log.getLog("audio");

    /** The audio manager once the app has made one. */
    public static FLAudioManager instance;

    /**
     * onEvent maps service messages by name with valueOf, so every message the service posts needs
     * a constant spelled the same here or valueOf throws IllegalArgumentException.
     */
    public enum AudioMessage {
        PLAYERSTATE_CHANGED, PLAYER_ERROR, SONG_CHANGED, STOP_SERVICE
    }

    public enum AudioState {
        NOT_PLAYING, BUFFERING, PLAYING
    }

    /** What was playing, told to the observers when the player service stops. */
    public static class AudioItem {
        public final FeedItem item;
        public final Section section;
        public final String url;
        public final String title;
        public final String imageUrl;
        public final String reason;

        public AudioItem(FeedItem item, Section section, String reason) {
            this.item = item;
            this.section = section;
            // With a null item every derived field is null; the image URL needs both an item and
            // its album art image.
            this.url = item != null ? item.getAudioURL() : null;
            this.title = item != null ? item.getTitle() : null;
            this.imageUrl = item != null && item.getAlbumArtImage() != null ? item.getAlbumArtImage().getSmallURL() : null;
            this.reason = reason;
        }

        /**
         * For streams with no feed item, where the item and section stay null.
         */
        public AudioItem(String url, String title, String imageUrl, String reason) {
            this.item = null;
            this.section = null;
            this.url = url;
            this.title = title;
            this.imageUrl = imageUrl;
            this.reason = reason;
        }
    }

    /**
     * A null item is never audio; otherwise it needs an audio URL of its own or on its first
     * inline item.
     */
    public static boolean isAudioItem(FeedItem item) {
        if (item == null) {
            return false;
        }
        if (item.getAudioURL() != null) {
            return true;
        }
        // An item whose first inline item is a track plays that track
        return item.getInlineItems() != null && !item.getInlineItems().isEmpty()
                && item.getInlineItems().get(0).getAudioURL() != null;
    }

    private final Context context;
    /** The bound player service; null until it is connected. */
    public volatile MediaPlayerService mediaPlayerService;
    /**
     * Only one command can wait: a second withService call before the connection arrives replaces
     * the first, so only the latest runs. Read and written under the manager's lock.
     */
    private Runnable pendingAction;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder that carries no service is ignored, and the pending action stays stored.
            MediaPlayerService service = ((MediaPlayerServiceBinder) binder).service;
            if (service == null) {
                return;
            }
            mediaPlayerService = service;
            // The observer is added before the pending command runs, so messages caused by that
            // command already reach this manager's observers.
            service.observableProxy.addObserver(FLAudioManager.this);
            Runnable action;
            // The action is taken and cleared under the lock but run outside it, so a command that
            // calls withService again does not run while the lock is held.
            synchronized (FLAudioManager.this) {
                action = pendingAction;
                pendingAction = null;
            }
            if (action != null) {
                action.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service field is cleared here; a pending action is left in place.
            mediaPlayerService = null;
        }
    };

    public FLAudioManager(Context context) {
        // Falls back to the given context when it has no application context; the manager is also
        // stored in the static instance field.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        instance = this;
    }

    /** Runs the action with the service: at once when bound, or once the service is started and bound. */
    private void withService(Runnable action) {
        if (mediaPlayerService != null) {
            action.run();
            return;
        }
        synchronized (this) {
            // Stored before binding so that onServiceConnected finds it when the connection comes
            // in.
            pendingAction = action;
        }
        Intent intent = new Intent(context, MediaPlayerService.class);
        context.startService(intent);
        // A service that is started as well as bound keeps running after unbindService; binding
        // gives the manager its reference.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onEvent(MediaPlayerService service, MediaPlayerService.MediaPlayerMessage message, Object arg) {
        // Observers are told first; the teardown below happens only for STOP_SERVICE.
        notifyObservers(AudioMessage.valueOf(message.name()), arg);
        if (message == MediaPlayerService.MediaPlayerMessage.STOP_SERVICE) {
            service.observableProxy.removeObserver(this);
            try {
                // unbindService throws IllegalArgumentException when the connection is not bound,
                // which is caught and ignored.
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                // not bound
            }
            mediaPlayerService = null;
        }
    }

    // ----------------------------------------------------------------------------------------------------------
    // Commands

    public void play(final FeedItem item, final Section section, final String reason) {
        withService(new Runnable() {
            @Override
            public void run() {
                // Runs only after withService has a bound service, so the field is read at run
                // time rather than when play is called.
                mediaPlayerService.play(item, section, reason);
            }
        });
    }

    public void playItem(FeedItem item, Section section, String reason) {
        play(item, section, reason);
    }

    /** Plays a stream that is no feed item of ours (for example, from a magazine page). */
    public void playUrl(final String url, final String title, final String artist, final String reason) {
        log.debug("playUrl %s (%s)", url, reason);
        withService(new Runnable() {
            @Override
            public void run() {
                // The shown title joins both parts: "Song" and "Band" give "Song - Band"; a null
                // artist leaves "Song"; a null title gives null.
                mediaPlayerService.playTrack(url, null, artist != null && title != null ? title + " - " + artist : title);
            }
        });
    }

    public void pause(String reason) {
        // The volatile field is read once into a local so a disconnect between check and call
        // cannot null it; with no service the pause does nothing.
        MediaPlayerService service = mediaPlayerService;
        if (service != null) {
            service.pause(reason, false);
        }
    }

    /** Stops buffering (or playing); the service shuts itself down later if nothing else happens. */
    public void stop(String reason) {
        MediaPlayerService service = mediaPlayerService;
        if (service != null) {
            service.stopBuffering(reason);
        }
    }

    public void trackPlay(FeedItem item, Section section) {
        // Only records a playback usage event for the item in the section; it does not touch the
        // player.
        UsageHelper.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.playback, section, item, null).submit();
    }

    // ----------------------------------------------------------------------------------------------------------
    // State

    public boolean isServiceConnected() {
        return mediaPlayerService != null;
    }

    private FLMediaPlayer.PlayerState playerState() {
        MediaPlayerService service = mediaPlayerService;
        FLMediaPlayer player = service != null ? service.player : null;
        // EMPTY when there is no service or the service has no player.
        return player != null ? player.state : FLMediaPlayer.PlayerState.EMPTY;
    }

    public boolean isPlaying() {
        return playerState() == FLMediaPlayer.PlayerState.STARTED;
    }

    public boolean isBuffering() {
        MediaPlayerService service = mediaPlayerService;
        // Buffering while the service is still preparing a stream or while the player itself is in
        // PREPARING.
        return service != null && (service.preparingStream || playerState() == FLMediaPlayer.PlayerState.PREPARING);
    }

    public boolean isPaused() {
        return playerState() == FLMediaPlayer.PlayerState.PAUSED;
    }

    /** Whether the player holds a stream (prepared, or being prepared). */
    public boolean isPlayerActive() {
        MediaPlayerService service = mediaPlayerService;
        return service != null && service.isActive();
    }

    public FeedItem getCurrentItem() {
        MediaPlayerService service = mediaPlayerService;
        return service != null ? service.feedItem : null;
    }

    public Song getCurrentSong() {
        MediaPlayerService service = mediaPlayerService;
        return service != null ? service.currentSong : null;
    }

    /** The position in the current track, in milliseconds. */
    public int getCurrentPosition() {
        MediaPlayerService service = mediaPlayerService;
        FLMediaPlayer player = service != null ? service.player : null;
        // Returns 0 unless the player is PREPARED, STARTED or PAUSED.
        if (player == null || !player.isPrepared()) {
            return 0;
        }
        return player.getCurrentPosition();
    }
}
