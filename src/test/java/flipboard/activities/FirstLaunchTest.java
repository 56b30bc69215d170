/*
 * Drives the first-launch screens through Robolectric activity controllers and shadows, reading
 * what each screen started from its shadow instead of running the next activity. The picker tests
 * find topic tiles by their FirstRunSection tags, log in through FlapClient and FlipboardManager,
 * and hand the login result back so the picker goes home. Reminder and referral tests watch the
 * shadow alarm and notification managers and the static ReferredHandler subject, which is replaced
 * after each test. waitFor polls by idling the main looper, and SettingsTest reuses it.
 */
package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import flipboard.app.R;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.model.FirstRunSection;
import flipboard.model.LengthenURLResponse;
import flipboard.model.UserInfo;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.ReferredHandler;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import rx.observers.TestSubscriber;
import rx.subjects.ReplaySubject;

/**
 * Job 2, first launch: a new user picks topics and gets a home made of them; the next start goes home. A user who
 * leaves first launch unfinished is reminded; the app store's install referral opens the section its link names.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    /**
     * Checks the condition up to 200 times with a 25 ms sleep between checks, so it gives up after
     * about five seconds. It never fails on its own and leaves the decision to the caller's
     * assertion. The last idle runs whatever was posted after the final check.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    /** A phone is referred once, when the app is installed; each test is a new install. */
    @After
    public void forgetReferral() {
        // The subject replays to late subscribers, so without a fresh one a lengthened link from
        // an earlier test would reach the next test's launch. toSerialized lets emissions come
        // from other threads.
        ReferredHandler.lengthenedUrlSubject = ReplaySubject.<LengthenURLResponse>create().toSerialized();
    }

    /** The app store's broadcast to the installed app: the query string its install link carried. */
    private static void installReferral(String referrer) {
        // Setting the package limits delivery to the app's own receiver, and idling the main
        // looper runs that receiver before this method returns.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage("flipboard.app").putExtra("referrer", referrer));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first walk that keeps view-tree order, so index 0 is the first tile in the layout. A
     * tagged view is added without searching its children.
     */
    private static void collectTiles(View view, List<View> tiles) {
        if (view.getTag() instanceof FirstRunSection) {
            tiles.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTiles(((ViewGroup) view).getChildAt(i), tiles);
            }
        }
    }

    /**
     * setup runs the activity through create, start and resume, so its tiles are laid out before
     * they are collected.
     */
    private static FirstLaunchCategoryPickerActivity openPicker(List<View> tiles) throws InterruptedException {
        FirstLaunchCategoryPickerActivity picker =
                Robolectric.buildActivity(FirstLaunchCategoryPickerActivity.class).setup().get();
        collectTiles(picker.getWindow().getDecorView(), tiles);
        return picker;
    }

    @Test
    public void aNewUserPicksTwoTopicsGetsThemOnHomeAndGoesHomeNextTime() throws Exception {
        List<View> tiles = new ArrayList<>();
        FirstLaunchCategoryPickerActivity picker = openPicker(tiles);
        // Tiles 1 and 3 skip the preselected tile 0, so the home must gain topics the user picked.
        // The picker needs at least four tiles.
        tiles.get(1).performClick();
        tiles.get(3).performClick();
        String first = ((FirstRunSection) tiles.get(1).getTag()).remoteid;
        String second = ((FirstRunSection) tiles.get(3).getTag()).remoteid;
        picker.findViewById(R.id.nextButton_2).performClick();

        Intent login = shadowOf(picker).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), login.getComponent().getClassName());
        // The account is made and logged in directly through FlapClient and FlipboardManager
        // rather than through the login screen. Returning RESULT_OK to the picker then lets it
        // build the home.
        UserInfo info = FlapClient.getClient().connect("new@example.org", "New Reader", "s3cret", null, "android", null)
                .toBlocking().single();
        FlipboardManager.INSTANCE.onLoggedIn(info);
        shadowOf(picker).receiveResult(login, Activity.RESULT_OK, null);

        // The picker starts the home only after work that completes later, so the intent is polled
        // for rather than read at once.
        waitFor(() -> shadowOf(picker).peekNextStartedActivity() != null);
        Intent home = shadowOf(picker).getNextStartedActivity();
        assertEquals(HomeCarouselActivity.class.getName(), home.getComponent().getClassName());
        List<String> sections = new ArrayList<>();
        for (Section section : FlipboardManager.INSTANCE.getUser().sections) {
            sections.add(section.getRemoteId());
        }
        assertTrue(sections.toString(), sections.contains(first) && sections.contains(second));

        // A fresh LaunchActivity on the same state sees the logged-in user and starts the home
        // instead of first launch.
        Activity nextStart = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(HomeCarouselActivity.class.getName(),
                shadowOf(nextStart).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void continuingWithNoTopicPickedIsRefused() throws Exception {
        List<View> tiles = new ArrayList<>();
        FirstLaunchCategoryPickerActivity picker = openPicker(tiles);
        // Enabled at start because one tile comes preselected.
        assertTrue(picker.findViewById(R.id.nextButton_2).isEnabled());
        tiles.get(0).performClick(); // the preselected one, unpicked: nothing is picked now
        assertFalse(picker.findViewById(R.id.nextButton_2).isEnabled());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void onATabletTheCoversLogInLinkOpensTheLogInScreen() {
        // At this screen size LaunchActivity starts the picker directly, not the cover it starts
        // in LaunchActivityTest. The picker is then built from that same intent, so it sees any
        // extras LaunchActivity set.
        Intent first = shadowOf(Robolectric.buildActivity(LaunchActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(FirstLaunchCategoryPickerActivity.class.getName(), first.getComponent().getClassName());
        FirstLaunchCategoryPickerActivity picker = Robolectric.buildActivity(FirstLaunchCategoryPickerActivity.class, first).setup().get();
        TextView logIn = (TextView) picker.findViewById(R.id.already_have_an_account);
        assertEquals(picker.getString(R.string.already_have_account_log_in), logIn.getText().toString());
        logIn.performClick();
        Intent login = shadowOf(picker).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), login.getComponent().getClassName());
        // The extra marks the login screen as signing in to an existing account rather than making
        // a new one.
        assertTrue(login.getBooleanExtra(AccountLoginActivity.KEY_IS_SIGN_IN, false));
    }

    @Test
    public void aNewUserWhoLeavesTheCoverIsRemindedTheReminderOpensFirstLaunchAndFinishingItEndsTheReminders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Taking the cover through pause, stop and destroy without finishing first launch is what
        // must schedule the reminder alarm.
        Robolectric.buildActivity(FirstLaunchCoverActivity.class, shadowOf(launch).getNextStartedActivity()).setup().pause().stop().destroy();
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);

        // Firing the alarm must post notification 4, and its content intent must reopen the cover.
        // Building the cover from that intent must then cancel both the pending alarm and the
        // notification.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> notifications.getNotification(4) != null);
        Notification reminder = notifications.getNotification(4);
        assertEquals(app.getString(R.string.flipboard_notification_ticker), reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        reminder.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(FirstLaunchCoverActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<FirstLaunchCoverActivity> cover = Robolectric.buildActivity(FirstLaunchCoverActivity.class, opened).setup();
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(notifications.getNotification(4));

        // the user logs in to an account made on another phone: first launch is finished, and leaving it sets no reminder
        FlapClient.getClient().connect("reminded@example.org", "Reminded Reader", "s3cret", null, "android", null).toBlocking().single();
        // The account made above exists only on the server, so the app still counts as on first
        // launch. The sign-in result, passed back through the request the cover started for
        // result, is what must end first launch.
        AccountLoginActivity signIn = AccountTest.tap(cover.get(), R.id.sign_in_text_view);
        AccountTest.typeAndSubmit(signIn, "reminded@example.org", "s3cret");
        waitFor(() -> shadowOf(signIn).getResultCode() == Activity.RESULT_OK);
        shadowOf(cover.get()).receiveResult(shadowOf(cover.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(signIn).getResultIntent());
        assertFalse(FlipboardManager.isFirstLaunch());
        cover.pause().stop().destroy();
        // No alarm is expected, so this wait runs its full five seconds. The null check below then
        // also covers an alarm that the destroy schedules late.
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void anInstallReferralsLinkToASectionOpensThatSectionOnTheFirstStart() throws Exception {
        // the link a reader shared, shortened by the server
        String link = FlapClient.getNetwork().shortenSection("flipboard/topic%2Fscience", "Science", null, null).toBlocking().single().result;
        // The shortened link travels URL-encoded inside the referrer's flipit parameter, next to
        // ordinary campaign parameters.
        installReferral("utm_source=share&utm_medium=link&flipit=" + Uri.encode(link));
        // Subscribing to the replaying subject and awaiting its terminal event, for up to ten
        // seconds, waits until lengthening is over before the launch reads the result.
        TestSubscriber<LengthenURLResponse> lengthened = new TestSubscriber<>();
        ReferredHandler.lengthenedUrlSubject.subscribe(lengthened);
        lengthened.awaitTerminalEvent(10, TimeUnit.SECONDS);

        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent opened = shadowOf(launch).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), opened.getComponent().getClassName());
        // The section id comes back in its encoded form, the same string that was given to
        // shortenSection.
        assertEquals("flipboard/topic%2Fscience", opened.getStringExtra(ActivityUtil.EXTRA_SECTION_ID));
    }

    @Test
    public void anInstallReferralWithoutALinkGivesTheUsualCover() throws Exception {
        // A referrer with campaign parameters only and no flipit link.
        installReferral("utm_source=google-play&utm_medium=organic");
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        FirstLaunchCoverActivity cover = Robolectric.buildActivity(FirstLaunchCoverActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
        // The cover is expected not to finish, so this wait runs its full limit. The checks below
        // confirm that the cover stayed open and started nothing.
        waitFor(cover::isFinishing);
        assertFalse(cover.isFinishing());
        assertNull(shadowOf(cover).getNextStartedActivity());
    }
}
