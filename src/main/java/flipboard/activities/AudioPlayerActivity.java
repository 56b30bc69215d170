/*
 * Builds the player screen in code, with no layout file: a centered vertical column of cover
 * image, title, artist and a play/pause button. While resumed, the activity observes the shared
 * FLAudioManager, and each audio event posts a view refresh to the main thread. Button taps go
 * through togglePlayback, which changes playback and then refreshes. updateViews is the only
 * method that turns the manager's current song and playing or buffering state into what the screen
 * shows.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.audio.FLAudioManager;
import flipboard.service.audio.MediaPlayerService;
import flipboard.service.audio.Song;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Observer;
import flipboard.util.Load;

/**
 * The audio player: shows the song that plays (from a section's audio control or the player's notification) and lets
 * the user pause and resume it.
 */
public class AudioPlayerActivity extends FlipboardActivity
        implements Observer<FLAudioManager, FLAudioManager.AudioMessage, Object> {
    /**
     * The same string goes to both pause and resumeOrReplay, so both calls identify this screen
     * with one value.
     */
    private static final String USAGE_REASON = "audioPlayer";

    private FLAudioManager audioManager;
    private ImageView imageView;
    private TextView titleView;
    private TextView artistView;
    private Button playPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager = FlipboardManager.getAudioManager();

        // Sizes are given in dp and converted to pixels, so the 16dp padding and the 200dp square
        // image keep their physical size across screen densities.
        int padding = AndroidUtil.dpToPx(16f, this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);

        int imageSize = AndroidUtil.dpToPx(200f, this);
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        layout.addView(imageView, new LinearLayout.LayoutParams(imageSize, imageSize));

        titleView = new TextView(this);
        titleView.setTextSize(20f);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, padding, 0, 0);
        layout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        artistView = new TextView(this);
        artistView.setGravity(Gravity.CENTER);
        layout.addView(artistView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        playPauseButton = new Button(this);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = padding;
        layout.addView(playPauseButton, buttonParams);

        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is added here and removed in onPause, so events arrive only while the
        // screen is in front. updateViews then catches any change missed while paused.
        audioManager.addObserver(this);
        updateViews();
    }

    @Override
    protected void onPause() {
        audioManager.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onEvent(FLAudioManager manager, FLAudioManager.AudioMessage message, Object arg) {
        // Views must be touched on the main thread, so the refresh is posted there. isActive is
        // checked when the Runnable runs, because the activity may have paused since the event.
        FlipboardManager.INSTANCE.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isActive) {
                    updateViews();
                }
            }
        });
    }

    /**
     * Pauses what plays, or resumes (or replays) what was playing.
     */
    void togglePlayback() {
        // Buffering counts as playing, so a tap while buffering pauses instead of starting
        // playback again.
        if (audioManager.isPlaying() || audioManager.isBuffering()) {
            audioManager.pause(USAGE_REASON);
        } else {
            MediaPlayerService service = audioManager.mediaPlayerService;
            // When mediaPlayerService is null there is nothing to resume, and the tap only
            // refreshes the views.
            if (service != null) {
                service.resumeOrReplay(USAGE_REASON);
            }
        }
        updateViews();
    }

    private void updateViews() {
        Song song = audioManager.getCurrentSong();
        // With no current song, the image is hidden and the button disabled. With a song, the
        // button is enabled only while the manager reports its service connected.
        if (song == null) {
            titleView.setText(R.string.audio_nothing_playing);
            artistView.setText(null);
            imageView.setVisibility(View.GONE);
            playPauseButton.setEnabled(false);
        } else {
            titleView.setText(song.title);
            artistView.setText(song.artist);
            // The cover loads only when the song has an imageUrl. Otherwise the image is hidden,
            // so no cover from an earlier song stays on screen.
            if (song.imageUrl != null) {
                imageView.setVisibility(View.VISIBLE);
                Load.createLoader(this).load(song.imageUrl).intoImageView(imageView);
            } else {
                imageView.setVisibility(View.GONE);
            }
            playPauseButton.setEnabled(audioManager.isServiceConnected());
        }
        // The label is set after both branches, so even with no song it shows play or pause
        // according to the manager's state.
        boolean playing = audioManager.isPlaying() || audioManager.isBuffering();
        playPauseButton.setText(playing ? R.string.audio_pause : R.string.audio_play);
    }

    @Override
    public String getPageName() {
        return "audio_player";
    }
}
