/*
 * Plays a video item whose target is carried in the url query parameter of the uri extra. In
 * onStart the activity chooses one of these: a web player when embed HTML is supplied, an
 * FLVideoView with a MediaController for the h264 host, a YouTube route, or handing the URL to
 * another app. MediaPlayer callbacks record size, duration and position, and completion or error
 * ends the activity through dismiss. A single playback usage event is sent per playback, guarded
 * by usageSubmitted, while finish posts the item's active time to the section usage bus. The
 * started flag lets onResume close the activity when it comes back without having built a player.
 */
package flipboard.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import flipboard.app.R;
import flipboard.gui.FLVideoView;
import flipboard.gui.FLWebChromeClient;
import flipboard.gui.FLWebView;
import flipboard.gui.dialog.FLProgressDialogFragment;
import flipboard.gui.section.ItemUsage;
import flipboard.gui.section.SectionViewUsageTracker;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Log;
import flipboard.util.YouTubeHelper;

import java.util.List;

public class VideoActivity extends FeedActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, View.OnClickListener {

    public static final Log videoLog = Log.getLog("video");
    public static final Log usageLog = Log.getLog("usage");

    FLVideoView videoView;
    RelativeLayout container;
    WebView webView;

    /**
     * True from onCreate until onDestroy; the web branch adds its WebView only while this holds.
     */
    boolean active;
    /**
     * Set once a web or native player has been built. While it stays false, any resume after the
     * first finishes the activity, for example after a hand-off to an external app.
     */
    private boolean started;

    /**
     * The last target handled in onStart; a restart with the same target skips all setup.
     */
    Uri videoUri;
    MediaController mediaController;

    private AudioManager.OnAudioFocusChangeListener focusListener;

    /**
     * Filled from MediaPlayer callbacks. playbackPosition is set to the duration on completion, to
     * 0 on error and to the current position on pause, and it feeds the success percentage.
     */
    int videoWidth;
    int videoHeight;
    int videoDuration;
    int playbackPosition;

    /**
     * Set when onPrepared starts playback; while it is 0, submitUsage reports no time spent.
     */
    long playbackStartTime;
    /**
     * Playback time computed in submitUsage. It hides the superclass field of the same name, which
     * finish and onDestroy read through super.
     */
    long timeSpent;

    private boolean fromSection;
    /**
     * Set first thing in onCreate; onDestroy measures the whole item view time from it.
     */
    long createTime;
    private boolean firstResume = true;

    /**
     * Chrome client for the embed WebView that also takes MediaPlayer callbacks. Completion does
     * nothing, errors return true to mark them handled, and info returns false.
     */
    static class WChromeClient extends FLWebChromeClient implements MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return false;
        }

    }

    /**
     * Keeps every link inside this WebView by loading it there and returning true. Returns true
     * for key events, so the WebView doesn't handle them. Closes the loading dialog when a page
     * finishes.
     */
    class WClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The dialog may already be gone because onPrepared or a size change dismissed it;
            // nulling the field means it is dismissed only once.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    /**
     * A static object shared by every instance and overwritten from the default display on each
     * web setup.
     */
    static DisplayMetrics displayMetrics = new DisplayMetrics();

    private String sectionId;
    private String articleUrl;
    private String navFrom;

    /**
     * Shown while a player loads. It is dismissed by whichever of onPageFinished, onPrepared or
     * onVideoSizeChanged gets there first, and each of them clears the field.
     */
    private FLProgressDialogFragment loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        createTime = System.currentTimeMillis();

        // requestWindowFeature has to run before any content is set, so it comes before
        // super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        active = true;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromSection = extras.getBoolean("fromSection");
            // Item entry is tracked only when the video was opened from a section; onDestroy
            // tracks the matching view.
            if (fromSection) {
                String navFrom = extras.getString("flipboard_nav_from");
                DetailActivity.trackItemEntered(currentItem, section, navFrom);
            }
            navFrom = extras.getString("flipboard_nav_from");
            sectionId = extras.getString("sid");
            articleUrl = extras.getString("article_url");
        }
    }

    public final void onDataReady() {
        // no section data is needed here
    }

    @Override
    public void onClick(View v) {
        // A tap shows the controller for 5000 ms only when a controller exists (it is created only
        // in the h264 branch), the activity is resumed and not finishing, and no touch is held.
        if (!FlipboardManager.isTouchHeld() && mediaController != null && resumed && !isFinishing()) {
            mediaController.show(5000);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Gives back the audio focus requested in onStart. Setting the position to the full
        // duration makes usage report 100 percent, since (120000 * 100) / 120000 = 100.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && focusListener != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
        playbackPosition = videoDuration;
        dismiss();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        videoLog.error("Error playing video: %d, %d", what, extra);

        // A position of 0 makes the reported success 0.
        playbackPosition = 0;
        dismiss();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Size and duration are read once the player is ready. The dialog closes here only when
        // both dimensions are positive; otherwise onVideoSizeChanged closes it later.
        videoHeight = mp.getVideoHeight();
        videoWidth = mp.getVideoWidth();
        videoDuration = mp.getDuration();
        if (videoHeight > 0 && videoWidth > 0) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }

        mp.setOnVideoSizeChangedListener(this);
        mediaController.setEnabled(true);
        mp.setScreenOnWhilePlaying(true);
        // getExtras() is non-null here, because onStart reaches the native player only when extras
        // are present.
        if (getIntent().getExtras().getBoolean("should_loop")) {
            mp.setLooping(true);
        }

        // Clearing usageSubmitted lets each new playback report again, and playbackStartTime
        // starts the span that submitUsage measures.
        if (videoView != null) {
            videoView.setVideoSize(videoWidth, videoHeight, getOrientationMode());
            usageSubmitted = false;
            playbackStartTime = System.currentTimeMillis();
            videoView.start();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoHeight = height;
        videoWidth = width;
        if (videoHeight > 0 && videoWidth > 0) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
        // Resizes on every change, even with zero dimensions, using the current orientation mode.
        videoView.setVideoSize(width, height, getOrientationMode());
    }

    /**
     * Usage is submitted before finish, so the measured time ends when the activity closes.
     */
    private void dismiss() {
        usageLog.debug("VideoActivity dismiss");
        submitUsage();

        finish();
    }

    @Override
    public void finish() {
        Intent intent = new Intent();

        // Item time is the superclass's stored active time plus the span since the last resume, if
        // one is recorded. For example, 40000 ms stored and a resume 5000 ms ago give 45000.
        long t = super.timeSpent;
        if (resumeTime > 0) {
            t += System.currentTimeMillis() - resumeTime;
        }

        // Posted on the item usage bus only when a section is known.
        if (section != null) {
            ItemUsage itemUsage = new ItemUsage(section, t);
            SectionViewUsageTracker.itemUsageBus.post(itemUsage);
        }

        // Returns result code 3 with an empty intent to the caller.
        setResult(3, intent);
        super.finish();
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The real target is the url query parameter of the uri extra, while the host of the
            // outer uri (h264) selects the native player.
            Uri u = (Uri) extras.get("uri");
            String videoEmbedHTML = extras.getString("videoEmbedHTML");
            if (u != null) {
                String url = Uri.decode(u.getQueryParameter("url"));
                Uri uu = Uri.parse(url);
                String host = u.getHost();
                // Comparing with videoUri means a restart for the same target rebuilds nothing.
                if (!uu.equals(videoUri)) {
                    videoUri = uu;

                    // Embed HTML takes priority when present, except for one excluded host, which
                    // falls through to the checks below.
                    if (videoEmbedHTML != null && !uu.getHost().contains("youku.com")) {
                        try {
                            WindowManager wm = getWindowManager();
                            wm.getDefaultDisplay().getMetrics(displayMetrics);

                            loadingDialog = new FLProgressDialogFragment();
                            loadingDialog.showIfVisible(this, "loading");

                            webView = new FLWebView(this);
                            WebSettings webSettings = webView.getSettings();
                            webSettings.setJavaScriptEnabled(true);
                            webSettings.setPluginState(WebSettings.PluginState.ON);
                            webView.setWebViewClient(new WClient());
                            webView.setWebChromeClient(new WChromeClient());
                            setContentView(R.layout.video_activity);
                            container = (RelativeLayout) findViewById(R.id.container_4);
                            // screen width in dp, scaled to a 4:3 height
                            int height = (int) ((float) displayMetrics.widthPixels / displayMetrics.densityDpi * 160);
                            // For example, with widthPixels 1080 and densityDpi 480, 1080 / 480 *
                            // 160 = 360, then 480 * 360 / 640 = 270, so {height}px becomes 270px
                            // while {width}px becomes 100%.
                            height = 480 * height / 640;
                            // The WebView is attached only while the activity is not destroyed and
                            // the view has no parent yet.
                            if (active && webView.getParent() == null) {
                                container.addView(webView);
                            }
                            // The target URL serves as the base URL, so relative references in the
                            // embed HTML resolve against it.
                            webView.loadDataWithBaseURL(uu.toString(),
                                    videoEmbedHTML.replace("{width}px", "100%").replace("{height}px", Integer.toString(height) + "px"),
                                    "text/html", "utf-8", null);
                            started = true;
                        } catch (Exception e) {
                            // On failure the error is logged and started stays false, so the next
                            // resume finishes the activity.
                            videoLog.errorException(e);
                        }
                    } else if ("h264".equals(host)) {
                        loadingDialog = new FLProgressDialogFragment();
                        loadingDialog.showIfVisible(this, "loading");

                        // HLS playlists ending in .m3u8 are handed to another app as video/mp4,
                        // and this activity finishes before any view is built.
                        if (videoUri != null && videoUri.toString().endsWith(".m3u8")) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setDataAndType(videoUri, "video/mp4");
                            startActivity(i);
                            finish();
                            return;
                        }
                        try {
                            setContentView(R.layout.video_activity);
                            container = (RelativeLayout) findViewById(R.id.container_4);
                            container.setBackgroundColor(ContextCompat.getColor(this, R.color.video_background));
                            // The video view starts at 48 by 80, centered vertically; setVideoSize
                            // resizes it once the real size is known.
                            RelativeLayout.LayoutParams vLayoutParams = new RelativeLayout.LayoutParams(48, 80);
                            vLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                            videoView = new FLVideoView(this, new FLVideoView.TouchEventCallback() {
                                @Override
                                public final void onVideoTouched() {
                                    // this is our method of detecting taps
                                    if (resumed && !isFinishing()) {
                                        if (mediaController.isShowing()) {
                                            mediaController.hide();
                                        } else {
                                            mediaController.show(5000);
                                        }
                                    }
                                }
                            });
                            container.addView(videoView, vLayoutParams);
                            // Puts the video surface on top of the window, so the container
                            // background does not cover it.
                            videoView.setZOrderOnTop(true);
                            videoView.setOnCompletionListener(this);
                            videoView.setOnErrorListener(this);
                            videoView.setOnPreparedListener(this);
                            videoView.setOnClickListener(this);
                            // Both show overloads are overridden: each shows the controller only
                            // while the activity is resumed and not finishing, and logs any
                            // exception from showing instead of throwing it.
                            mediaController = new MediaController(this) {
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
                            };
                            mediaController.setAnchorView(videoView);
                            mediaController.setMediaPlayer(videoView);
                            videoView.setMediaController(mediaController);
                            videoView.setVideoURI(videoUri);
                            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            if (audioManager != null) {
                                // The listener ignores focus changes; it is kept only so that
                                // completion and pause can abandon the focus again.
                                this.focusListener = new AudioManager.OnAudioFocusChangeListener() {

                                    @Override
                                    public void onAudioFocusChange(int focusChange) {
                                        // focus changes are ignored
                                    }
                                };
                                audioManager.requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC,
                                        AudioManager.AUDIOFOCUS_GAIN);
                            }
                            // Marks the native player as built, so a later resume keeps the
                            // activity open.
                            started = true;
                        } catch (Exception e) {
                            videoLog.errorException(e);
                        }
                    } else if (uu.getHost().contains("youtube.com")) {
                        // The id is the first v query parameter; without one, the activity just
                        // finishes.
                        String videoId = null;
                        List<String> ids = uu.getQueryParameters("v");
                        if (ids != null && !ids.isEmpty()) {
                            videoId = ids.get(0);
                        }
                        if (videoId != null) {
                            try {
                                // YouTubeHelper.getStatus() picks the route. With 1 the id is
                                // opened through the vnd.youtube scheme, falling back to the plain
                                // URL when no activity handles it. With 2 YouTubePlayerActivity is
                                // started for a result with request code 101. Any other value
                                // opens the URL.
                                switch (YouTubeHelper.getStatus()) {
                                    case 1:
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + videoId)));
                                        } catch (ActivityNotFoundException anfe) {
                                            anfe.printStackTrace();
                                            startActivity(new Intent(Intent.ACTION_VIEW, videoUri));
                                        }
                                        break;
                                    case 2:
                                        Intent intent = new Intent(this, YouTubePlayerActivity.class);
                                        intent.putExtra("youtube_video_id", videoId);
                                        intent.putExtra("extra_section_id", sectionId);
                                        YouTubeHelper.log.debug("starting youtube player activity");
                                        startActivityForResult(intent, 101);
                                        break;
                                    default:
                                        startActivity(new Intent(Intent.ACTION_VIEW, videoUri));
                                        break;
                                }
                            } catch (Exception e) {
                                videoLog.errorException(e);
                            }
                        } else {
                            finish();
                        }
                    } else {
                        // A target that matches no branch is opened by whatever app handles the
                        // URL; started stays false, so the next resume finishes the activity.
                        startActivity(new Intent(Intent.ACTION_VIEW, videoUri));
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        usageLog.debug("VideoActivity onResume");
        super.onResume();
        // The first resume follows onStart directly. On any later one, an activity that never
        // built a player closes itself.
        if (!firstResume) {
            if (!started) {
                finish();
            }
        }
        firstResume = false;
        // Each resume clears the force-not-fullscreen flag and makes the window fullscreen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private int getOrientationMode() {
        Display d = getWindowManager().getDefaultDisplay();
        // Returns 3 for a square display, 1 when the width is less than the height, and 2
        // otherwise; a 1080 by 1920 display gives 1.
        return d.getWidth() == d.getHeight() ? 3 : (d.getWidth() < d.getHeight() ? 1
                : 2);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The content and the WebView are laid out again, and the video is resized with the last
        // known video size for the new orientation.
        View v = getContentView();
        if (v != null) {
            v.requestLayout();
            v.invalidate();
        }
        if (webView != null) {
            webView.requestLayout();
            webView.invalidate();
        }
        if (videoView != null) {
            videoView.setVideoSize(videoWidth, videoHeight, getOrientationMode());
        }
    }

    @Override
    protected void onPause() {
        usageLog.debug("VideoActivity onPause");
        // Gives back the audio focus while paused.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && focusListener != null) {
            audioManager.abandonAudioFocus(focusListener);
        }

        // Posted through postOnIoRunnable: if the video is playing, it is paused and its position
        // stored, and usage is submitted.
        FlipboardManager.postOnIoRunnable(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        playbackPosition = videoView.getCurrentPosition();
                        submitUsage();
                    }
                }
            }
        });

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        usageLog.debug("VideoActivity onPause");

        // Usage is submitted before leaving; if it was already sent for this playback, the call
        // returns early.
        submitUsage();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (mediaController != null && mediaController.isShowing()) {
            mediaController.hide();
        }

        if (webView != null) {
            // Replacing the embed page with empty content stops it before the activity goes away.
            webView.loadData("", "text/html", "utf-8");
        }
        // Reports seconds as a float: the whole time since onCreate, not the play time.
        float itemViewDuration = (System.currentTimeMillis() - createTime) / 1000f;
        usageLog.debug("VideoActivity item view duration (not video play duration) including inactive time: %s seconds", itemViewDuration);
        usageLog.debug("VideoActivity activeTime: %s seconds", (double) super.timeSpent / 1000);
        usageLog.debug("VideoActivity: now-resumeTime (sec): %s ", (double) (System.currentTimeMillis() - resumeTime) / 1000);

        if (fromSection) {
            // Uses the full time since creation, and only when the item came from a section,
            // matching the entry tracked in onCreate.
            DetailActivity.trackItemViewed(currentItem, section, false, 1, 1, System.currentTimeMillis() - createTime, null);
        }
        active = false;
        super.onDestroy();
    }

    private boolean usageSubmitted = false;

    /**
     * Sends at most one playback event until onPrepared clears the flag. success is the position
     * as a whole percentage of the duration, so 30000 of 120000 ms gives 25, and it is 0 when the
     * duration is 0. time_spent is the wall time since playback started, or 0 if playback never
     * started.
     */
    final void submitUsage() {
        if (usageSubmitted) {
            return;
        }
        usageSubmitted = true;

        timeSpent = playbackStartTime > 0 ? System.currentTimeMillis() - playbackStartTime : 0;

        UsageEvent usage = UsageEvent.create(UsageEvent.EventAction.playback, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.url, articleUrl)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.success, videoDuration == 0 ? 0 : (playbackPosition * 100) / videoDuration)
                .set(UsageEvent.CommonEventData.time_spent, timeSpent);
        usage.submit();
    }

    @Override
    public final String getPageName() {
        return "item_video";
    }
}
