/*
 * Plays one YouTube video for a feed item in a full-screen-capable player, with the item's menu
 * toolbar above it. onCreate reads the video id and the "fromSection" flag from the intent extras,
 * and then adds the player fragment. The player callbacks set up the player and load the video.
 * They also show a recovery dialog, and onActivityResult retries setup after that dialog.
 * Fullscreen state is kept in one flag that both the fullscreen callback and the playback listener
 * read. On tablets, a two-finger pinch that does not spread closes the activity, and finish
 * reports the time spent to the section usage tracker.
 */
package flipboard.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.ItemUsage;
import flipboard.gui.section.SectionViewUsageTracker;
import flipboard.model.FeedItem;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.Log;
import flipboard.util.YouTubeHelper;

/**
 * Hosts a YouTube player.
 */
public class YouTubePlayerActivity extends FeedActivity implements YouTubePlayer.OnFullscreenListener,
        YouTubePlayer.OnInitializedListener {
    private static Log log = YouTubeHelper.log;

    private String videoId;
    private YouTubePlayerSupportFragment playerFragment;
    private YouTubePlayer player;
    private FLToolbar toolbar;
    private Dialog errorDialog;
    /**
     * Finger spacing, in pixels, at the start of a two-finger gesture; 0 means no pinch is being
     * tracked.
     */
    private double pinchStartDistance;
    /**
     * Latest spacing between the first two pointers, updated on every multi-touch event.
     */
    private double pinchDistance;
    /** Whether the player's layout has been set as the content (the activity had something to play). */
    private boolean contentSet;
    boolean fullscreen = false; // true if we are in fullscreen mode, false if we are not
    private boolean fromSection; // true if the player was opened from a section

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("creating YouTubePlayerActivity");
        // The activity needs either a current feed item or intent extras to work from; with
        // neither it closes and never sets a layout.
        if (currentItem == null && getIntent().getExtras() == null) {
            finish();
        } else {
            contentSet = true;
            setContentView(R.layout.youtube_player_activity);
            toolbar = (FLToolbar) findViewById(R.id.toolbar_lower);
            toolbar = getToolbar();
            if (toolbar != null) {
                Menu menu = toolbar.getMenu();
                if (currentItem != null) {
                    FeedItem item = currentItem.getPrimaryItem();
                    // The menu is only built when there is a current item, because the menu needs
                    // that item and its section.
                    toolbar.setupMenu(section, item, true, currentItem, "detail");
                    populateMenu(toolbar, item.findOriginal(), section, this);
                    super.onCreateOptionsMenu(menu);
                }
            }

            Bundle b = getIntent().getExtras();
            if (b != null && b.containsKey("youtube_video_id")) { // check for id
                videoId = b.getString("youtube_video_id");
            }
            // Removes any query part from the id, for example "abc123?t=30" becomes "abc123".
            if (videoId != null) { // handle if the provided url had parameters
                int index = videoId.indexOf('?');
                if (index >= 0) {
                    videoId = videoId.substring(0, index);
                }
            }
            if (videoId == null && currentItem == null) {
                finish();
            }

            // instantiate player
            if (playerFragment == null) {
                playerFragment = YouTubeHelper.createPlayerFragment(this);
            }
            if (b != null) {
                fromSection = b.getBoolean("fromSection");
                // Entry tracking happens only when opened from a section, and it pairs with the
                // trackItemViewed call in onDestroy.
                if (fromSection) {
                    String navFrom = b.getString("flipboard_nav_from");
                    DetailActivity.trackItemEntered(currentItem, section, navFrom);
                }
            }
            // The fragment is added into the youtube_fragment container, which the layout set
            // above must already contain.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.youtube_fragment, playerFragment);
            ft.commit();
        }
    }

    /**
     * Handles initialization errors if they occur.
     */
    @Override
    public final void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        if (errorReason.isUserRecoverableError()) {
            // Keeps repeated failures from stacking dialogs while one is still visible.
            if (errorDialog == null || !errorDialog.isShowing()) {
                // Request code 1 is the value onActivityResult checks before it retries
                // initialization.
                errorDialog = errorReason.getErrorDialog(this, 1);
                errorDialog.show();
            }
        } else {
            String errorMessage = String.format(getString(R.string.youtube_error_initialization), errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles result from errors and tries to recover.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the recovery dialog started with code 1 are handled; the old dialog
        // reference is cleared so that a later failure can show a new one.
        if (requestCode == 1) { // Retry initialization if user performed a recovery action
            Log.main.debug("recovery");
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
            if (playerFragment != null) {
                playerFragment.initialize("YOUR_YOUTUBE_DEVELOPER_KEY", this);
            }
        }
    }


    /**
     * Handles successful initialization.
     */
    @Override
    public final void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer yp, boolean b) {
        // The player is kept so that onPause can pause it and onDestroy can release it.
        this.player = yp;
        player.addFullscreenControlFlag(8);
        player.addFullscreenControlFlag(4);

        player.setOnFullscreenListener(this);
        player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            @Override
            public final void onPlaying() {
                // When playback starts, the window's fullscreen state is set again from the flag
                // that onFullscreen last stored.
                if (fullscreen) AndroidUtil.enterFullscreen(YouTubePlayerActivity.this);
                else AndroidUtil.exitFullscreen(YouTubePlayerActivity.this);
            }

            @Override
            public void onPaused() {
            }

            @Override
            public void onStopped() {
            }

            @Override
            public void onBuffering(boolean isBuffering) {
            }

            @Override
            public void onSeekTo(int newPositionMillis) {
            }
        });
        // The third argument reports whether the player was restored; a video is loaded only for a
        // fresh player so that a restored one keeps its state.
        if (!b) {
            player.loadVideo(videoId);
        }
    }

    /**
     * Handles fullscreen events.
     */
    @Override
    public final void onFullscreen(boolean isFullscreen) {
        // The toolbar is hidden before the window enters fullscreen, and shown only after the
        // window leaves it.
        fullscreen = isFullscreen;
        if (isFullscreen) {
            if (toolbar != null) {
                AndroidUtil.setVisibility(toolbar, View.GONE);
            }
            AndroidUtil.enterFullscreen(this);
        } else {
            AndroidUtil.exitFullscreen(this);
            if (toolbar != null) {
                AndroidUtil.setVisibility(toolbar, View.VISIBLE);
            }
        }
    }

    /**
     * Handles the pausing of this activity.
     */
    @Override
    protected void onPause() {
        // The player can throw IllegalStateException here; it is logged and swallowed so that
        // super.onPause still runs.
        try {
            if (player != null) {
                player.pause();
            }
        } catch (IllegalStateException ise) {
            Log.main.errorException(ise);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the player and clears the field so no later callback uses a released player.
        if (player != null) {
            player.release();
            player = null;
        }
        if (fromSection) {
            DetailActivity.trackItemViewed(currentItem, section, false, 1, 1, timeSpent, null);
        }
        super.onDestroy();
    }

    protected final void applyExitAnimation() {
        overridePendingTransition(0, R.anim.exit_to_left);
    }

    @Override
    public boolean dispatchTouchEvent (MotionEvent motionEvent) {
        boolean ret;
        if (FlipboardApplication.instance.isTablet2()) {
            int action = motionEvent.getAction();
            if (motionEvent.getPointerCount() >= 2) {
                // The squared x and y differences feed the Euclidean distance between pointer 0
                // and pointer 1.
                double sqrt = Math.pow(Math.abs(motionEvent.getX(0) - motionEvent.getX(1)), 2);
                double sqrt2 = Math.pow(Math.abs(motionEvent.getY(0) - motionEvent.getY(1)), 2);
                pinchDistance = Math.sqrt(sqrt + sqrt2);
            }

            // The start distance is captured when a second finger goes down.
            if (motionEvent.getPointerCount() == 2 && action == MotionEvent.ACTION_DOWN ||
                    action == MotionEvent.ACTION_POINTER_2_DOWN) {
                pinchStartDistance = pinchDistance;
            }

            if (action == MotionEvent.ACTION_UP ||
                    (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                // On any finger lift, a pinch that grew by no more than 10% closes the activity.
                // Example: a start of 200 px and an end of 215 px is within 220, so the activity
                // finishes; an end of 230 px only resets the pinch.
                if (pinchStartDistance > 0 && pinchDistance <= pinchStartDistance * 1.1) {
                    finish();
                    return true;
                }
                pinchStartDistance = 0;
            }

            // Multi-touch events are consumed here and not passed to the player; single touches go
            // through, and an IllegalArgumentException from dispatch is logged.
            if (motionEvent.getPointerCount() > 1) {
                ret = false;
            } else {
                try {
                    ret = super.dispatchTouchEvent(motionEvent);
                } catch (IllegalArgumentException e) {
                    Log.main.errorException(e);
                    ret = false;
                }
            }
        } else {
            ret = super.dispatchTouchEvent(motionEvent);
        }
        return ret;
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        // Usage is the time already counted plus the current open stretch. Example: timeSpent 5000
        // ms with a view started 10 s ago gives 15000 ms.
        long usageDuration = this.timeSpent;
        if (viewStartTime > 0) {
            usageDuration += System.currentTimeMillis() - viewStartTime;
        }
        if (section != null) {
            SectionViewUsageTracker.itemUsageBus.post(new ItemUsage(section, usageDuration));
        }
        // Reports one flip back to the caller together with result code 3.
        data.putExtra("usage_intent_extra_flipcount", 1);
        setResult(3, data);
        super.finish();
    }

    public final String getTrackingId() {
        return "item_youtube";
    }

    public final View getFragmentContainer() {
        // Looks the container up through the window's decor view, so it finds the view from
        // anywhere in the activity's hierarchy.
        return getWindow().getDecorView().findViewById(R.id.youtube_fragment);
    }
}
