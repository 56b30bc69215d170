package flipboard.service.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import flipboard.activities.ShareActivity;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.service.audio.FLMediaPlayer.PlayerState;
import flipboard.toolbox.Format;
import flipboard.toolbox.Observable;
import flipboard.toolbox.Observer;
import flipboard.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayerService extends Service implements
	// Audio manager
	AudioManager.OnAudioFocusChangeListener,
	// System callbacks
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener,
    MediaPlayer.OnInfoListener,
	MediaPlayer.OnPreparedListener,
	// Class callbacks
	Observer {
	
	/**
	 * Set in onStartCommand. Cleared by shutdown and onDestroy.
	 */
	public static boolean serviceRunning;

	public enum MediaPlayerMessage {
		PLAYERSTATE_CHANGED,	// Called when the media player has a new playerstate (sent from FLMediaPlayer)
		PLAYER_ERROR,           // An MediaPlayer.ERROR hit.
		SONG_CHANGED,			// Indicates that the song/track has changed
		STOP_SERVICE			// Triggered when the service shuts down or was stopped.
	}

	ComponentName mediaButtonReceiver;
	
	public static Log log = FLAudioManager.log;

	FeedItem feedItem;
	Section section;
	private MediaPlayerServiceBinder binder;
	
	/**
	 * Both flags are guarded by this service's monitor. stopRequested asks a pending or preparing
	 * stream to abandon itself.
	 */
	boolean stopRequested;
	boolean preparingStream;
	
	private final Timer timer;
	private TimerTask stopTask;
	private TimerTask notificationTask;
	private boolean hasAudioFocus;
	public FLMediaPlayer player;
    public Song currentSong;
    /**
     * Only the value "audioFocusLost" is ever tested, in onAudioFocusChange.
     */
    private String lastReason;
	
	AudioManager audioManager;
	private WifiManager.WifiLock wifiLock;
	RemoteControlClient remoteControlClient;
	
	private Handler handler;
	private HandlerThread handlerThread;
	
	public static MediaPlayerService instance;
	Observable.Proxy<MediaPlayerService, MediaPlayerMessage, Object> observableProxy;
	
	/**
	 * Reaches the service through the static instance. Broadcasts that arrive while no service
	 * exists are dropped.
	 */
	public static class MusicIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			log.debug("intent received %s - %s - %s", intent, intent.getExtras(), intent.getAction());
			// An ACTION_AUDIO_BECOMING_NOISY intent can be broadcast by the system whenever the
			// audio will be changed from the device speaker to the headphones.
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && instance != null) {
				// Passes true for userStoppedTrack, so the foreground notification is removed as
				// for an explicit stop.
				instance.pause("audioBecomingNoisy", true);
			}
			
			// An ACTION_MEDIA_BUTTON maybe broadcast by the system if the application
			// that currently has audio focus is set to be the receiver of media button events
			// in the current context. 
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && instance != null) {
				KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				log.debug("key event %s", keyEvent);
				
				// Only key-up events are handled, so a press, which also sends a key-down, toggles
				// once.
				if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
					int keyCode = keyEvent.getKeyCode();
					switch (keyCode) {
					case KeyEvent.KEYCODE_HEADSETHOOK:
						log.debug("media button KEYCODE_HEADSETHOOK");
						instance.togglePlayback("headSetHook");
						break;
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						log.debug("media button KEYCODE_MEDIA_PLAY_PAUSE");
						instance.togglePlayback("mediaButtonPlayPause");
						break;
					case KeyEvent.KEYCODE_MEDIA_STOP:
						log.debug("media button KEYCODE_MEDIA_STOP");
						instance.pause("mediaButtonStop", true);
						break;
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						log.debug("media button KEYCODE_MEDIA_NEXT");
						instance.playNext(true, false, "mediaButtonNext");
						break;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						log.debug("media button KEYCODE_MEDIA_PREVIOUS");
						instance.playNext(false, false, "mediaButtonPrevious");
						break;
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						log.debug("media button KEYCODE_MEDIA_PAUSE");
						instance.pause("mediaButtonPause", true);
						break;
					case KeyEvent.KEYCODE_MEDIA_PLAY:
						log.debug("media button KEYCODE_MEDIA_PLAY");
						instance.resumeOrReplay("mediaButtonPlay");
						break;
                    }
                }
            }
        }
    }

    /**
     * Forwards each player state change to this service's observers. An ERROR state is also routed
     * into onError with what and extra both 0.
     */
    @Override
    public final void onEvent(Object observable, Object key, Object value) {
        FLMediaPlayer mp = (FLMediaPlayer) observable;
        FLMediaPlayer.PlayerState playerState = (FLMediaPlayer.PlayerState) key;
        FLAudioManager.log.debug("notified in MediaPlayerService %s", playerState);
        observableProxy.notifyObservers(MediaPlayerMessage.PLAYERSTATE_CHANGED, playerState);
        if (playerState == FLMediaPlayer.PlayerState.ERROR) {
            this.onError(mp, 0, 0);
        }
    }

	/**
	 * instance always ends up pointing at the newest object. onDestroy clears it only if it still
	 * refers to this service.
	 */
	public MediaPlayerService() {
		if (instance != null) {
			Log.main.error("More than one MediaPlayerService instance!");
			this.stopSelf();
		}
		instance = this;
		// One timer thread runs both the shutdown tasks and the notification updates. Those tasks
		// can call shutdown off the main thread.
		timer = new Timer("mediaplayer-timer");
		observableProxy = new Observable.Proxy<MediaPlayerService, MediaPlayerService.MediaPlayerMessage, Object>(this);
		// Setup handler thread
		handlerThread = new HandlerThread("mediaplayer-tasks");
		handlerThread.start();
		// Posted Runnables run directly on this looper thread. handleMessage is reached only by
		// plain messages, and nothing here sends one.
		handler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				Log.main.error("Message: %s entirely unexpected!", message);
			}
		};
	}

	@Override
	public void onCreate() {
		log.debug("onCreate called");
		super.onCreate();
		// Manage audio focus
		audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		// Setup listener to manage receiving media buttons while active
		mediaButtonReceiver = new ComponentName(this, MusicIntentReceiver.class);
		// Unregistered in onDestroy.
		audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
		// Create a wifi lock in case we need it later.
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mediaplayerservice-wifilock"); 
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		serviceRunning = true;
		log.debug("onStartCommand called %s - %s - %s", intent, flags, startId);
		// With START_STICKY the system can restart the service with a null intent, and that case
		// is ignored.
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Respond to actions only if we currently have a section.
				if (section != null) {
					// A missing "audio_action" reads as 0, which matches no case and is ignored.
					int actionId = extras.getInt("audio_action");
					switch (actionId) {
					case 1001:
						log.debug("remote button AUDIO_ACTION_PAUSE");
						// While the player is active, stop buffering instead of pausing.
						if (isActive()) {
							stopBuffering("remotePauseButton");
						} else {
							pause("remotePauseButton", false);
						}
						break;
					case 1002:
						log.debug("remote button AUDIO_ACTION_NEXT");
						playNext(true, false, "remoteSkipForwardButton");
						break;
					case 1003:
						log.debug("remote button AUDIO_ACTION_PREVIOUS");
						playNext(false, false, "remoteSkipBackButton");
						break;
					case 1005:
						log.debug("remote button AUDIO_ACTION_REMOVE");
						stopMediaPlayer(false);
						break;
					case 1004:
						log.debug("remote button AUDIO_ACTION_PLAY");
						resumeOrReplay("remotePlayButton");
						break;
					case 1006:
						Intent shareIntent = new Intent(this, ShareActivity.class);
						shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						shareIntent.putExtra(Intent.EXTRA_TEXT, feedItem.getSourceURL());
						if (section != null)
							shareIntent.putExtra("extra_section_id", section.tocSection.getRemoteid());
						shareIntent.putExtra("flipboard.extra.navigating.from", "notification");
						shareIntent.putExtra("flipboard.extra.magazine.share.item.section.id", feedItem.getSectionID());
						shareIntent.putExtra("flipboard.extra.magazine.share.item.partner.id", feedItem.getPartnerID());
						startActivity(shareIntent);
						// Close the notification tray
						sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
						break;
					}
				}
			}
		}
		// Asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}
	
    /**
     * Start playing a FeedItem.
     */
    public final void play(FeedItem item, Section section, final String reason) {
        if (item == null) {
            return;
        }
        // Store last reason, right now used to restore playback on gaining of audiofocus.
        if (lastReason == null) {
            this.lastReason = reason;
        }
        // Same item with a live player: resume instead of preparing the stream again.
        if (player != null && item.equals(this.feedItem)) {
            // We've clicked on "play" for the same song. Resume the player instead.
            startPlayer();
            return;
        }
        if (!FLAudioManager.isAudioItem(item)) {
            Log.main.error("Item played in MediaPlayerService is not an audio item: %s", item);
            return;
        }
        feedItem = item;
        this.section = section;
        startPlayback(toSong(item));
    }

    /**
     * Starts playback of a track by its stream url.
     * @param streamUrl the url to stream audio from
     */
    public final void playTrack(String streamUrl, String artwork, String name) {
        Song song = new Song(name, null, streamUrl);
        song.imageUrl = artwork;
        startPlayback(song);
    }

    /**
     * Starts playback of a song
     * @param song song to play
     */
    private void startPlayback(Song song) {
        if (player == null) {
            log.debug("initializing player");
            // Created lazily and reused for every song. shutdown releases it and sets it to null,
            // so the listeners are attached again on the next creation.
            player = new FLMediaPlayer();
            // Listen for messages on mediaplayer
            player.setOnErrorListener(this);
            player.setOnInfoListener(this);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.observableProxy.addObserver(this);
            // A partial wake lock keeps the CPU running while audio plays with the screen off.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        }
        setStream(song);
        scheduleUpdate(false);
    }

    /**
     * Returns false only when audio focus is denied. In that case observers get PLAYER_ERROR with
     * a null value and nothing is prepared.
     */
    private boolean setStream(Song song) {
        boolean isSet = false;
        log.debug("setStream %s", song.url);
        // Reset shutdown task
        if (stopTask != null) {
            stopTask.cancel();
            stopTask = null;
        }
        // Prevent any other apps from playing audio while we're doing it
        if (!hasAudioFocus) {
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.main.error("Did not receive audio focus, can't start playing. Result from focus request %s", result);
                observableProxy.notifyObservers(MediaPlayerService.MediaPlayerMessage.PLAYER_ERROR, null);
                return isSet;
            } else {
                hasAudioFocus = true;
            }
        }

        // Prevent the wifi from turning off on us
        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }

        // Thread safety
        synchronized (this) {
            // Reset state.
            this.currentSong = song;
            // Notify about the current audio item changing.
            observableProxy.notifyObservers(MediaPlayerService.MediaPlayerMessage.SONG_CHANGED, song);

            // Clears a stop left over from an earlier stopBuffering, so the new preparation is not
            // aborted.
            if (this.stopRequested) {
                this.stopRequested = false;
            }

            // A second request while one stream is preparing does not post another prepare.
            // onPrepared sees that currentSong.url no longer matches the prepared source and
            // prepares again. Example: request A, then B before A is prepared, and only B ends up
            // playing.
            if (this.preparingStream) {
                // A stream is already being prepared.
                log.debug("already preparing stream, returning");
                isSet = true;
            } else {
                log.debug("set preparingStream to true");
                this.preparingStream = true;
                prepareStream();
                isSet = true;
            }
        }
        return isSet;
    }

    public final void resumeOrReplay(final String reason) {
        // Resumes only a prepared or paused player. Otherwise the current song is streamed again
        // from the start.
        if (player != null && (player.isPrepared() || player.isPaused())) {
            // Store last reason, right now used to restore playback on gaining of audiofocus.
            if (lastReason == null) {
                this.lastReason = reason;
            }
            startPlayer();
        } else {
            // Replay the last song
            log.debug("Replaying last item");
            if (currentSong != null) {
                startPlayback(currentSong);
            }
        }
    }

    final void togglePlayback(final String reason) {
        if (player == null) {
            return;
        }
        // STARTED pauses, PREPARED (still buffering) cancels buffering, and any other state
        // resumes or replays.
        if (player.state == PlayerState.STARTED) {
            pause(reason, false);
        } else if (player.state == PlayerState.PREPARED) {
            // If we're in buffering state we stop buffering instead. So it's forced to wait before it starts playing again.
            stopBuffering(reason);
        } else {
            resumeOrReplay(reason);
        }
    }

    // Prepares a stream by setting its datasource and sending it to the async preparer.
    private void prepareStream() {
        // Runs on the handler thread, so prepares happen one at a time in posting order.
        // currentSong is read when the task runs, not when it is posted.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                player.resetPlayer(false);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                String dataSource;
                dataSource = currentSong.url;
                // Abort if a stop was requested in the meantime.
                synchronized (MediaPlayerService.this) {
                    if (stopRequested) {
                        stopRequested = false;
                        preparingStream = false;
                        return;
                    }
                }
                // Start the player
                try {
                    player.setDataSource(dataSource);
                    player.prepareAsync();
                } catch(Exception e) {
                    Log.main.errorException(e);
                    MediaPlayerService.this.onError(player, 8800001, 0);
                }
            }
        };
        // Post runnable to background thread of safe stream handling
        handler.post(task);
    }

    /**
     * Sets stopRequested so that either the pending prepare task or onPrepared abandons the
     * stream. The player is then marked STOPPED so a later start can begin again.
     */
    public final void stopBuffering(final String reason) {
        log.debug("stop buffering");
        // Store last reason, right now used to restore playback on gaining of audiofocus.
        this.lastReason = reason;
        synchronized (this) {
            if (player == null) {
                return;
            }
            stopRequested = true;
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        if (stopTask != null) {
            stopTask.cancel();
            stopTask = null;
        }
        stopTask = new TimerTask() {
            @Override
            public void run() {
                shutdown();
            }
        };
        // Schedule the service to shutdown if its not reactivated until the interval has elapsed.
        final long shutdownInterval = 10 * 60 * 1000;
        timer.schedule(stopTask, shutdownInterval);

        // Buffering cancelled -> set player in a state where we can start player again.
        player.setState(PlayerState.STOPPED, true);
        // Schedule a update to notify about the change.
        scheduleUpdate(false);
    }

    final void pause(final String reason, boolean userStoppedTrack) {
        // Store last reason, right now used to restore playback on gaining of audiofocus.
        this.lastReason = reason;
        if (player != null) {
            // A player in PREPARED is still buffering, so pausing it means cancelling the
            // buffering.
            if (player.state == PlayerState.PREPARED) {
                stopBuffering(reason);
                return;
            }
            player.pause();
            // true removes the foreground notification, as for a stop key or noisy audio. false
            // only refreshes it.
            if (userStoppedTrack) {
                stopForeground(true);
            } else {
                // Schedule a notification update
                scheduleUpdate(false);
            }
            if (stopTask != null) {
                stopTask.cancel();
                stopTask = null;
            }
            stopTask = new TimerTask() {
                @Override
                public void run() {
                    shutdown();
                }
            };
            // Shut down the service if no interaction has happened with it for 10 minutes.
            final long shutdownInterval = 10 * 60 * 1000;
            timer.schedule(stopTask, shutdownInterval);
        }
    }

    /**
     * Requires a non-null player. While a stream is preparing it returns without starting, and
     * onPrepared starts the player once preparation ends.
     */
    public final void startPlayer() {
        if (stopTask != null) {
            stopTask.cancel();
            stopTask = null;
        }
        // Thread safety.
        synchronized (this) {
            // Clears a pending stop so that onPrepared starts the stream instead of stopping it.
            if (stopRequested) {
                stopRequested = false;
            }
            if (preparingStream) {
                return;
            }
        }
        player.start();
        scheduleUpdate(false);
    }

    /**
     * Only the latest notification update stays pending. A new call cancels the previous task. The
     * delay is 350 ms when the flag is true and 0 otherwise.
     */
    final void scheduleUpdate(final boolean isBroadcastReceiverRegistered) {
        if (player == null) {
            return;
        }
        if (notificationTask != null) {
            notificationTask.cancel();
            notificationTask = null;
        }
        notificationTask = new MediaNotificationUpdateTask(this);
        // Post notification event asynchronously
        timer.schedule(notificationTask, isBroadcastReceiverRegistered ? 350 : 0);
    }

    public final void cancelScheduledUpdate() {
        if (notificationTask != null) {
            notificationTask.cancel();
            notificationTask = null;
        }
    }

    /**
     * isBuffering true keeps the service and schedules the 10-minute shutdown. false shuts the
     * service down at once.
     */
    private void stopMediaPlayer(final boolean isBuffering) {
        log.debug("stopMediaPlayer");
        if (player != null && !(player.state == FLMediaPlayer.PlayerState.EMPTY) && player.isPlaying()) {
                player.stop();
        }
        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
            // The lock is dropped entirely, so for the rest of this service instance setStream and
            // stopBuffering find no lock to acquire or release.
            wifiLock = null;
        }
        if (isBuffering) {
            if (stopTask != null) {
                stopTask.cancel();
                stopTask = null;
            }
            stopTask = new TimerTask() {
                @Override
                public void run() {
                    shutdown();
                }
            };
            // Schedule the service to shutdown if its not reactivated until the interval has elapsed.
            scheduleUpdate(false);
            final long shutdownInterval = 10 * 60 * 1000;
            timer.schedule(stopTask, shutdownInterval);
            return;
        }
        shutdown();
    }

    /**
     * May run on the timer thread through a stop task. A second run, as from onDestroy after
     * stopSelf, finds the player and audio focus already released.
     */
    public final void shutdown() {
        log.debug("stop service");
        // Remove us from a foreground state
        stopForeground(true);
        // Reset any stop task set to run
        if (stopTask != null) {
            stopTask.cancel();
            stopTask = null;
        }
        // Let the wifi turn off again
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        // Give up audio focus
        if (hasAudioFocus) {
            audioManager.abandonAudioFocus(this);
            hasAudioFocus = false;
        }
        if (player != null) {
            player.observableProxy.removeObserver(this);
            player.release();
            player = null;
        }

        // Broadcast the fact that we're stopping
        if (observableProxy.size() > 0) {
            FLAudioManager.AudioItem audioItem = null;
            if (feedItem != null) {
                audioItem = new FLAudioManager.AudioItem(feedItem, section, "reset");
            } else if (currentSong != null) {
                audioItem = new FLAudioManager.AudioItem(currentSong.url, currentSong.title, currentSong.imageUrl, "reset");
            }
            observableProxy.notifyObservers(MediaPlayerService.MediaPlayerMessage.STOP_SERVICE, audioItem);
        }
        stopSelf();
        serviceRunning = false;
    }

    /**
     * Prepares a feeditem before starting the player. Sets the correct internal states.
     */
    public final void prepareItem(FeedItem item, Section section) {
        this.feedItem = item;
        this.section = section;
        this.currentSong = toSong(item);
    }

    /**
     * Converts a feed item to an song
     */
    private Song toSong(FeedItem feedItem) {
        FeedItem inlineItem;
        // Use the first inline item if the item itself has no audio URL
        if (feedItem.getAudioURL() == null) {
            if (feedItem.getInlineItems() != null && feedItem.getInlineItems().size() > 0) {
                if (feedItem.getInlineItems().get(0).getAudioURL() != null) {
                    inlineItem = feedItem.getInlineItems().get(0);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            inlineItem = feedItem;
        }

        String creator = inlineItem.getArtist();
        // With no artist, the credit falls back to the formatted "posted by" string.
        if (TextUtils.isEmpty(creator) && inlineItem.getPostedBy() != null) {
            creator = Format.format(getResources().getString(R.string.audio_post_by_credit), inlineItem.getPostedBy());
        }
        Song song = new Song(inlineItem.getStrippedTitle(), creator, inlineItem.getAudioURL());
        String description = inlineItem.getDescription();
        song.description = description;
        song.imageUrl = inlineItem.getAlbumArtImage() != null ? inlineItem.getAlbumArtImage().getSmallURL() : null;
        return song;
    }

    /**
     * GAIN restarts the last item if the player was released, restores volume after ducking, and
     * resumes only if the last pause came from a transient focus loss. Permanent LOSS shuts the
     * whole service down.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                log.debug("AUDIOFOCUS_GAIN");
                if (player == null && currentSong != null) {
                    // The feed item is preferred over currentSong because play() records feedItem
                    // and section again.
                    if (feedItem != null) {
                        play(feedItem, section, "audioFocusGain");
                    } else if (currentSong != null) {
                        startPlayback(currentSong);
                    }
                } else if (player != null) {
                    // resume playback
                    player.setVolume(1.0f, 1.0f);
                    if (!player.isPlaying() && lastReason != null && lastReason.equals("audioFocusLost")) {
                        // Resume
                        resumeOrReplay("audioFocusGain");
                    }
                } else {
                    // Neither a player nor a song to play: stop.
                    stopMediaPlayer(false);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                log.debug("AUDIOFOCUS_LOSS");
                // Recorded so that a later GAIN resumes playback.
                lastReason = "audioFocusLost";
                stopMediaPlayer(false);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                log.debug("AUDIOFOCUS_LOSS_TRANSIENT");
                // Lost focus for a short time
                // Pause with reason "audioFocusLost" so that playback resumes when focus is gained again
                if (player.isPlaying()) {
                    pause("audioFocusLost", false);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                log.debug("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                // Lost focus for a short time, but its ok to keep playing
                // at an attenuated level
                if (player.isPlaying()) {
                    // Ducks to 10% volume. GAIN sets it back to 1.0.
                    player.setVolume(0.1f, 0.1f);
                }
                break;
        }

    }

    /**
     * Searches section.items for the next (isNext) or previous playable item around the current
     * one. Manual skips may wrap past either end; auto-advance after a finished track
     * (isPlaybackFinished) never wraps and pauses at the end. Example with 5 items, current at
     * index 1, skipping back: it checks index 0, wraps to 4, then 3 and 2, and finally the current
     * item itself.
     */
    final void playNext(final boolean isNext, boolean isPlaybackFinished, final String reason) {
        log.debug("playNext Item %s - %s, currentSection %s", isNext, isPlaybackFinished, section != null ? section.databaseId : "null");

        // Store last reason, right now used to restore playback on gaining of audiofocus.
        if (currentSong != null) {
            this.lastReason = reason;
        }

        if (section != null) {
            FeedItem nextItem = null;
            FeedItem currentItem = feedItem;
            // Wrapping around the end of the list is only allowed when not auto-playing after a finished track
            boolean allowWrap = !isPlaybackFinished;
            List<FeedItem> items = section.items;
            if (currentItem != null && items != null) {
                // Find the index of the current item
                int currentIndex;
                // If the current item is not in the list, currentIndex ends at items.size(). The
                // loop below then never runs and playback pauses with "playbackFinished".
                for (currentIndex = 0; currentIndex < items.size() && !items.get(currentIndex).equals(currentItem); currentIndex++) {}
                if (currentIndex >= 0) {
                    boolean wrapped = false;
                    int index = currentIndex;
                    boolean found = false;
                    while (index >= 0 && index < items.size() && !found) {
                        // Wrapping happens at most once per search. Without the wrapped flag a
                        // list with no playable item would cycle forever.
                        if (!wrapped && isNext && allowWrap && index + 1 == items.size()) {
                            index = 0;
                            wrapped = true;
                        } else if (!wrapped && !isNext && allowWrap && index == 0) {
                            index = items.size() - 1;
                            wrapped = true;
                        } else {
                            // After a full wrap the search has reached its start again. The
                            // current item itself is the last candidate, and play() with the same
                            // item resumes it rather than reloading it.
                            if (wrapped && index == currentIndex) {
                                // Back at the current item after wrapping around
                                FeedItem current = items.get(index);
                                if (current.isAudio() && current.getCanAutoplay()) {
                                    nextItem = current;
                                    break;
                                }
                                if (current.getInlineItems() != null && current.getInlineItems().size() > 0
                                        && current.getInlineItems().get(0).isAudio()
                                        && current.getInlineItems().get(0).getCanAutoplay()) {
                                    nextItem = current;
                                }
                                break;
                            }
                            index = isNext ? index + 1 : index - 1;
                        }
                        if (index < 0 || index >= items.size()) {
                            break;
                        }
                        log.debug("trying to find %s item %s - %s - %s", isNext ? "next" : "previous", index, items.get(index));
                        FeedItem candidate = items.get(index);
                        if (candidate.isAudio() && candidate.getCanAutoplay()) {
                            nextItem = candidate;
                            found = true;
                            continue;
                        }
                        if (candidate.getInlineItems() != null && candidate.getInlineItems().size() > 0
                                && candidate.getInlineItems().get(0).isAudio()
                                && candidate.getCanAutoplay()) {
                            nextItem = candidate;
                            found = true;
                        }
                    }
                }
            }
            log.debug("found nextItem %s", nextItem);
            if (nextItem != null) {
                // Plays the found item. With nothing playable, the service pauses and removes its
                // notification.
                play(nextItem, section, reason);
            } else {
                pause("playbackFinished", true);
            }
        } else {
            // Without a section there is nothing to advance to, so the service shuts down.
            this.lastReason = "playbackFinished";
            stopMediaPlayer(false);
        }
    }

    @Override
	public void onCompletion(MediaPlayer mp) {
    	// Auto-advance after a track ends never wraps past the end of the section.
    	playNext(true, true, "autoPlayAfterPlaybackFinished");
	}

    /**
     * Runs when an asynchronous prepare finishes. The lock keeps the decision consistent with
     * stopRequested and currentSong as changed by other threads.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        synchronized (this) {
            log.debug("prepared - %s - %s", currentSong.url, player.dataSource);
            preparingStream = false;
            // A stop that arrived during preparation wins. The service stays alive in buffering
            // mode, with the 10-minute shutdown scheduled.
            if (this.stopRequested) {
                // If someone tried to stop the stream while we were preparing it we stop again.
                stopRequested = false;
                stopMediaPlayer(true);
            } else if (player.dataSource == null) {
                // No data source set on the player. Abort.
                stopMediaPlayer(false);
            } else if (player.dataSource != null && currentSong.url.equals(player.dataSource)) {
                startPlayer();
            } else {
                // If someone tried to start a new stream while we were preparing the old one,
                // reset and prepare the new one instead.
                preparingStream = true;
                prepareStream();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        boolean handled = false;
        // Any value other than "audioFocusLost" keeps a later focus gain from resuming playback
        // after an error.
        this.lastReason = "reset";
        synchronized (this) {
            if (preparingStream) {
                preparingStream = false;
            }
        }
        observableProxy.notifyObservers(MediaPlayerService.MediaPlayerMessage.PLAYER_ERROR, extra);
        switch (what) {
            case FLMediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                log.debug("onError MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK %s - %s", what, extra);
                break;
            case FLMediaPlayer.MEDIA_ERROR_SERVER_DIED:
                log.debug("onError MEDIA_ERROR_SERVER_DIED %s - %s", what, extra);
                stopMediaPlayer(false);
                // Handled fully.
                handled = true;
                break;
            case FLMediaPlayer.MEDIA_ERROR_UNKNOWN:
            // The internal code from prepareStream's catch block shares the unknown-error
            // handling: the player is reset and the error counts as handled.
            case 8800001:
                log.debug("onError MEDIA_ERROR_UNKNOWN %s - %s", what, extra);
                if (player != null) {
                    player.reset();
                }
                handled = true;
                break;
        }
        stopForeground(true);
        scheduleUpdate(false);
        if (stopTask != null) {
            stopTask.cancel();
            stopTask = null;
        }
        stopTask = new TimerTask() {
            @Override
            public void run() {
                shutdown();
            }
        };
        // Shut down the service if it stays idle for 10 minutes.
        final long shutdownInterval = 10 * 60 * 1000;
        timer.schedule(stopTask, shutdownInterval);
        // Returning false makes MediaPlayer call onCompletion next, which auto-advances with
        // playNext. Only SERVER_DIED and the unknown-error cases return true.
        return handled;
    }

    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Logs only. Returning false means no info event is consumed here.
        switch (what) {
        // Undefined
        case MediaPlayer.MEDIA_INFO_UNKNOWN:
            log.debug("onInfo MEDIA_INFO_UNKNOWN - %s - %s", what, extra);
            break;
            // A new set of metadata is available.
        case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
            log.debug("onInfo MEDIA_INFO_METADATA_UPDATE - %s - %s", what, extra);
            break;
            // MediaPlayer is temporarily pausing playback internally in order to
            // buffer more data.
        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            log.debug("onInfo MEDIA_INFO_BUFFERING_START - %s - %s", what, extra);
            break;
            // MediaPlayer is resuming playback after filling buffers.
        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            log.debug("onInfo MEDIA_INFO_BUFFERING_END - %s - %s", what, extra);
            break;
            // Estimated network bandwidth information (kbps) is available.
        case 703:
            log.debug("onInfo MEDIA_INFO_NETWORK_BANDWIDTH - %s - %s", what, extra);
            break;
            // Bad interleaving means that a media has been improperly interleaved or not interleaved at all, e.g has all the video samples first then all the audio ones. Video is playing but a lot of disk seek may be happening.
        case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
            log.debug("onInfo MEDIA_INFO_BAD_INTERLEAVING - %s - %s", what, extra);
            break;
            // The media is not seekable (e.g live stream).
        case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
            log.debug("onInfo MEDIA_INFO_NOT_SEEKABLE - %s - %s", what, extra);
            break;
        default:
            log.debug("onInfo DEFAULT - %s - %s", what, extra);
            break;
        }
        return false;
    }

    /**
     * Called when our service is bound by another component. 
     * @return this service's binder object
     */
	@Override
	public IBinder onBind(Intent theIntent) {
		log.debug("MediaPlayerService has been bound by intent %s", theIntent);
		// One binder is shared by all binds. onDestroy detaches it from the service and drops it.
		if (binder == null) {
			binder = new MediaPlayerServiceBinder(this);
		}
		return binder;
	}

	/**
	 * Called when our service is unbound from another component.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		log.debug("MediaPlayerService has been unbound by intent %s", intent);
		return super.onUnbind(intent);
	}
	
    /**
     * Called when the service is destroyed.
     */
    @Override
    public void onDestroy() {
		log.debug("MediaPlayerService being destroyed");
		serviceRunning = false;
		if (instance == this) {
			instance = null;
		}
		// Releases the player and focus before the handler thread is torn down.
		this.shutdown();
		if (notificationTask != null) {
			notificationTask.cancel();
			notificationTask = null;
		}
		if (binder != null) {
			binder.service = null;
			binder = null;
		}
		observableProxy.clearObservers();
		// Tear down handler thread
		handler.removeCallbacksAndMessages(null);
		handler.getLooper().quit();
		handlerThread.quit();
		handler = null;
		handlerThread = null;
		
		audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
		if (remoteControlClient != null) {
			audioManager.unregisterRemoteControlClient(remoteControlClient);
		}
		super.onDestroy();
		log.debug("okay done destroying");
	}

    /**
     * Whether the player is prepared or a stream is currently being prepared.
     */
	public final boolean isActive() {
		return (player != null && (player.isPrepared() || preparingStream));
	}

}
