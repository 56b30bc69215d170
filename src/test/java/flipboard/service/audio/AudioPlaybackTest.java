package flipboard.service.audio;

import static flipboard.activities.FirstLaunchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import flipboard.activities.AudioPlayerActivity;
import flipboard.app.R;
import flipboard.gui.section.SectionScreenTest;
import flipboard.gui.section.item.AudioView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Job 17, audio playback: a section's audio item plays in the player service from its play button; its notification shows the song and stops it, the player screen replays and pauses it. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {

    @Test
    public void anAudioItemPlaysWithItsNotificationWhichStopsItAndThePlayerScreenReplaysAndPausesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the platform starts the manifest's service when it is bound
        ServiceController<MediaPlayerService> controller = Robolectric.buildService(MediaPlayerService.class).create();
        MediaPlayerService service = controller.get();
        Intent serviceIntent = new Intent(app, MediaPlayerService.class);
        // Binding this intent hands back the created service's binder, so the app talks to this
        // instance and service.player can be read.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, MediaPlayerService.class), service.onBind(serviceIntent));

        // flipped to as a user does, the science section's track plays from its play button
        AudioView audioView = SectionScreenTest.flipTo(SectionScreenTest.openSection("flipboard/topic%2Fscience", "topic"), AudioView.class);
        audioView.playOverlay.performClick();
        waitFor(() -> service.player != null && service.player.state == FLMediaPlayer.PlayerState.STARTED);
        assertEquals(FLMediaPlayer.PlayerState.STARTED, service.player.state);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the notification shows once the song's artwork is loaded, which takes the clock moving on
        waitFor(() -> {
            // Each poll moves the main looper's clock 100 ms so delayed work, such as the artwork
            // load, gets to run.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return shadowOf(notifications).getNotification(3) != null;
        });
        Notification notification = shadowOf(notifications).getNotification(3);
        assertNotNull(notification);
        assertEquals("Field Recordings - The dawn chorus at the lake", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // its pause button, while the player holds the stream, stops it
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        // Cleared so that the next started service is the one the button sends.
        shadowOf(app).clearStartedServices();
        shown.findViewById(R.id.notification_play_pause).performClick();
        // Robolectric records started services without running them, so the button's intent is
        // handed to this service by hand.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        assertEquals(FLMediaPlayer.PlayerState.STOPPED, service.player.state);

        // the notification opens the player screen, which shows the song, plays it again and pauses it
        Intent playerIntent = shadowOf(notification.contentIntent).getSavedIntent();
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, playerIntent).setup().get();
        assertNotNull(findText(player, "The dawn chorus at the lake"));
        // Stopped, the button reads "play"; once playback starts it reads "pause".
        Button playPause = (Button) findText(player, player.getString(R.string.audio_play));
        playPause.performClick();
        waitFor(() -> service.player.state == FLMediaPlayer.PlayerState.STARTED);
        assertEquals(player.getString(R.string.audio_pause), playPause.getText().toString());
        playPause.performClick();
        // Pausing takes effect at once, with no wait.
        assertEquals(FLMediaPlayer.PlayerState.PAUSED, service.player.state);
    }

    /**
     * Returns the first view whose text contains the given text (FIND_VIEWS_WITH_TEXT ignores
     * case), or null.
     */
    private static TextView findText(Activity activity, String text) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (TextView) found.get(0);
    }
}
