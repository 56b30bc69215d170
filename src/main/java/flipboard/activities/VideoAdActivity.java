/*
 * Plays a video ad full screen and reports how far it was watched. onStart builds the video view
 * and its media controller, shows a loading dialog and requests audio focus. The player callbacks
 * then size the view, start playback and fire the quarter-step impressions as progress is
 * reported. The activity closes on completion or error, or the user leaves it. finish reports the
 * watched time and the time spent on the section before closing.
 */
package flipboard.activities;

import flipboard.app.R;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import flipboard.gui.FLVideoView;
import flipboard.gui.dialog.FLProgressDialogFragment;
import flipboard.gui.section.ItemUsage;
import flipboard.gui.section.SectionViewUsageTracker;
import flipboard.model.Ad;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class VideoAdActivity extends FeedActivity implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        View.OnClickListener {

    public static final Log log4 = Log.getLog("video");
    /**
     * Lets onResume tell the first resume, which always follows a fresh setup attempt, from later
     * ones.
     */
    private boolean firstResume = true;

    private String videoUrl;
    FLVideoView videoView;
    MediaController mediaController;
    private FLProgressDialogFragment progressDialog;
    private boolean isPortrait;
    private boolean setupDone;
    private Ad.MetricValues impressionValues;
    private boolean prepared = false;
    /**
     * One flag per 25% step, for 0, 25, 50, 75 and 100 percent; each is set once, the first time
     * its impression fires.
     */
    private final AtomicBoolean[] impressionFired = new AtomicBoolean[5];
    private int videoWidth;
    private int videoHeight;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // A missing url makes the activity finish here, but the impression flags are still created
        // below, so fireImpressions can rely on them.
        videoUrl = getIntent().getExtras().getString("url");
        impressionValues = getIntent().getExtras().getParcelable("impressionValues");
        isPortrait = getIntent().getExtras().getBoolean("extra_is_portrait", false);
        if (impressionValues == null) {
            FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted, "video_activity_has_null_metric_values");
        }
        if (videoUrl == null) {
            // No url given, bail....
            log4.error("No URL given");
            FlipboardManager.instance.logMessage(getString(R.string.content_not_available));
            finish();
        }
        for (int i = 0; i < impressionFired.length; i++) {
            impressionFired[i] = new AtomicBoolean();
        }
    }

    public final void lockLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public void onClick(View view) {
        // Shows the controller for 5000 ms, and only while the activity is resumed and no touch is
        // held.
        if (!FlipboardManager.isTouchHeld() &&
                mediaController != null && resumed && !isFinishing()) {
            mediaController.show(5000);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Focus is given back here as well as in onPause; the stored listener identifies the
        // request made in onStart.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        // Completion counts as 100%, so fireImpressions fires any step not yet reported, including
        // the last one.
        fireImpressions(100);
        dismiss();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        log4.error("Error playing video ad: %d, %d", what, extra);
        dismiss();
        // Return false to allow the completion listener to trigger
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Get the dimensions of the video
        videoHeight = mp.getVideoHeight();
        videoWidth = mp.getVideoWidth();

        // Hide the loading dialog once the video has a size
        if (videoHeight > 0 && videoWidth > 0 && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        mp.setOnVideoSizeChangedListener(this);
        mediaController.setEnabled(true);
        mp.setScreenOnWhilePlaying(true);
        // The prepared flag is set only when playback really starts, and finish uses it to decide
        // whether to report watched time.
        if (videoView != null) {
            videoView.setVideoSize(videoWidth, videoHeight, getDisplayOrientation());
            videoView.start();
            prepared = true;
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoHeight = height;
        videoWidth = width;
        if (videoHeight > 0 && videoWidth > 0 && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // The stored size lets onConfigurationChanged fit the video again after a rotation.
        videoView.setVideoSize(width, height, getDisplayOrientation());
    }

    @Override
    public final String getPageName() {
        return "video_ad";
    }

    /**
     * Dismiss the activity
     */
    private void dismiss() {
        log.debug("VideoAdActivity dismiss");
        finish();
    }

    @Override
    public void finish() {
        // Playback duration is reported only if the video was started and metric values arrived
        // with the intent.
        if (prepared && impressionValues != null) {
            long totalPlayed = videoView.getTotalWatchedTime();
            FLAdManager.trackMetric(impressionValues.playback_duration, totalPlayed);
        }
        Intent intent = new Intent();
        // Adds the time since the last resume, when one is recorded, to the time already counted,
        // and posts the total for the section if there is one.
        long totalDuration = timeSpent;
        if (resumeTime > 0) {
            totalDuration += System.currentTimeMillis() - resumeTime;
        }
        if (section != null) {
            SectionViewUsageTracker.itemUsageBus.post(new ItemUsage(section, totalDuration));
        }
        setResult(3, intent);
        super.finish();
    }

    @Override
    public void onStart() {
        log.debug("VideoAdActivity onStart");
        super.onStart();

        Uri video = Uri.parse(videoUrl);

        // Orientation comes from the extra_is_portrait intent flag, locked to the sensor's
        // portrait or landscape variants.
        if (isPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // The loading dialog stays up until the player reports a nonzero video size.
        progressDialog = new FLProgressDialogFragment();
        progressDialog.show(getSupportFragmentManager(), "loading");
        try {
            setContentView(R.layout.video_activity);
            RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.video_outer_container);

            layout.setBackgroundColor(ContextCompat.getColor(this, R.color.video_background));

            // Layout params for the video view
            RelativeLayout.LayoutParams videoViewLayoutParams = new RelativeLayout.LayoutParams(48, 80);
            videoViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

            // Touching the video toggles the controller; the progress callback feeds percentages
            // into fireImpressions.
            videoView = new FLVideoView(this, new FLVideoView.TouchEventCallback() {
                @Override
                public void onVideoTouched() {
                    if (resumed && !isFinishing()) {
                        if (mediaController.isShowing()) {
                            mediaController.hide();
                        } else {
                            mediaController.show(5000);
                        }
                    }
                }
            }, new FLVideoView.DurationCallback() {
                @Override
                public void onProgressUpdate(int percent) {
                    fireImpressions(percent);
                }
            });
            layout.addView(videoView, videoViewLayoutParams);
            videoView.setZOrderOnTop(true);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            videoView.setOnPreparedListener(this);
            videoView.setOnClickListener(this);

            // Both show overloads do nothing once the activity is paused or finishing, and log
            // rather than throw if showing fails.
            mediaController = new MediaController(VideoAdActivity.this) {
                @Override
                public void show(int timeout) {
                    if (resumed && !isFinishing()) {
                        try {
                            super.show(timeout);
                        } catch (Throwable t) {
                            Log.main.warnException(t);
                        }
                    }
                }

                @Override
                public void show() {
                    if (resumed && !isFinishing()) {
                        try {
                            super.show();
                        } catch (Throwable t) {
                            Log.main.warnException(t);
                        }
                    }
                }
            };

            mediaController.setAnchorView(videoView);

            // Attach the controller
            mediaController.setMediaPlayer(videoView);
            videoView.setMediaController(mediaController);

            // Set the server url
            videoView.setVideoURI(video);

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Request audio focus for playback
                audioManager.requestAudioFocus(audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                    }
                }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }

            // Only reached when every step above succeeded; any exception leaves this false, and
            // onResume finishes the activity on a later resume.
            setupDone = true;
        } catch (Exception error) {
            log4.errorException(error);
        }
    }

    @Override
    protected void onResume() {
        log.debug("VideoAdActivity onResume");
        super.onResume();
        // On the first resume a failed setup is left in place, and from the second resume on it
        // finishes the activity.
        if (!firstResume && !setupDone) {
            finish();
        }
        firstResume = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private int getDisplayOrientation() {
        // Compares the display's width and height; for example 1080 by 1920 gives portrait, and
        // equal sides give square.
        Display display = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        int displayOrientation = Configuration.ORIENTATION_SQUARE;
        display.getSize(outSize);
        if (outSize.x == outSize.y) {
            displayOrientation = Configuration.ORIENTATION_SQUARE;
        } else if (outSize.x < outSize.y) {
            displayOrientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            displayOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        return displayOrientation;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The decor view is laid out again and the video is refitted with the last known size for
        // the new display shape.
        View rootView = getWindow().getDecorView();
        if (rootView != null) {
            rootView.requestLayout();
            rootView.invalidate();
        }

        if (videoView != null) {
            videoView.setVideoSize(videoWidth, videoHeight, getDisplayOrientation());
        }
    }

    @Override
    protected void onPause() {
        log.debug("VideoAdActivity onPause");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        // Pausing is handed to FlipboardManager.postOnIoRunnable rather than done inline, after
        // audio focus has been given back.
        FlipboardManager.postOnIoRunnable(new Runnable() {
            @Override
            public void run() {
                // Pause playback
                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                }
            }
        });
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        log.debug("VideoAdActivity onPause");
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (mediaController != null && mediaController.isShowing()) {
            mediaController.hide();
        }
        super.onDestroy();
    }

    // Fires the impression of every 25% step reached so far, each only once
    final void fireImpressions(int milliseconds) {
        // The value is taken as a percentage and rounded down to a 25 step; for example 60 gives
        // floor(2.4) = 2, then 50, so indexes 2, 1 and 0 are tried.
        int progress = (int) (Math.floor(Math.abs(milliseconds / 25.0)) * 25);
        // The loop walks down and stops at the first flag already set. This is enough because
        // every fired index has all lower ones fired too, and getAndSet keeps each from firing
        // twice. With null metric values the flags are still set but nothing is tracked.
        for (int i = progress / 25; i >= 0 && !impressionFired[i].getAndSet(true); i--) {
            if (impressionValues != null) {
                FLAdManager.trackImpressionUrls(java.util.Collections.singletonList(impressionValues.getImpressionForPosition(i)));
            }
        }
    }
}
