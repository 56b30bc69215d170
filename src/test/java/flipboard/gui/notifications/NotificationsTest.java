/*
 * Checks two paths for notifications. In the first, one account follows another through the
 * server, the followed account is then signed in, its unread count is refreshed, and the
 * notifications tab inside a GenericFragmentActivity is found so its adapter can be read for the
 * follow message. In the second, a push intent is broadcast to the app, the posted notification's
 * text and link are read from Robolectric's notification manager, and the alarm scheduled for the
 * expiry is fired to remove it. FlipboardManager.INSTANCE holds the current user, which changes
 * with each onLoggedIn call.
 */
package flipboard.gui.notifications;

import static flipboard.activities.FirstLaunchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import flipboard.activities.GenericFragmentActivity;
import flipboard.app.R;
import flipboard.model.UserInfo;
import flipboard.service.FlapClient;
import flipboard.service.FlapNetwork;
import flipboard.service.FlipboardManager;
import flipboard.service.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 11: the notifications list is filled from the server with its unread count; a push message is shown and expires. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void theListShowsAFollowAnotherUserMade() throws Exception {
        FlapNetwork flap = FlapClient.getClient();
        FlipboardManager manager = FlipboardManager.INSTANCE;
        UserInfo nina = flap.connect("nina@example.org", "Nina", "s3cret", null, "android", null).toBlocking().single();
        UserInfo otto = flap.connect("otto@example.org", "Otto", "s3cret", null, "android", null).toBlocking().single();
        // The second account is signed in first so the follow below is made as that user; the
        // first account is signed in afterwards to read what it received.
        manager.onLoggedIn(otto);
        // The follow call blocks until the server answers, so the notification exists before the
        // unread count is asked for.
        flap.followFlipboard(String.valueOf(nina.userid), "flipboard").toBlocking().single();
        manager.onLoggedIn(nina);
        User user = manager.getUser();
        user.refreshUnreadCount();
        // The refresh does not update the count before returning, so it is polled; exactly one is
        // expected because the new account has only this follow.
        waitFor(() -> user.unreadCount == 1);
        assertEquals(1, user.unreadCount);

        Intent open = GenericFragmentActivity.createIntent(RuntimeEnvironment.getApplication(), "Notifications", 25, "test");
        GenericFragmentActivity activity = Robolectric.buildActivity(GenericFragmentActivity.class, open).setup().get();
        NotificationsFragment list = null;
        // The list fragment sits inside a tab fragment's child manager, so both managers are
        // walked; if several match, the last one is kept, and none leaves list null.
        for (Fragment tabs : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment tab : tabs.getChildFragmentManager().getFragments()) {
                if (tab instanceof NotificationsFragment) {
                    list = (NotificationsFragment) tab;
                }
            }
        }
        NotificationsAdapter adapter = list.adapter;
        // Waits until the first row exists and has view type 0, the type the follow row is
        // expected to have; a first row of another type keeps the wait going.
        waitFor(() -> adapter.getCount() > 0 && adapter.getItemViewType(0) == 0);
        // The row is built directly through getView with no recycled view and the fragment's list
        // as parent, without being attached to the screen.
        TextView text = (TextView) adapter.getView(0, null, list.listView).findViewById(R.id.description);
        assertEquals("Otto is now following you", text.getText().toString());
    }

    @Test
    public void aPushMessageIsShownUntilItExpires() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The expiry is one minute ahead so the notification is still current when shown; the
        // alarm is fired by hand below instead of waited for.
        long expireAt = System.currentTimeMillis() + 60_000;
        // The push carries the current user's uid, the text, a link to open and the expiry as a
        // string of epoch milliseconds.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("uid", FlipboardManager.INSTANCE.getUser().uid)
                .putExtra("title", "Flipboard")
                .putExtra("alert", "Your weekly digest is ready")
                .putExtra("actionURL", "flipboard://showSection/flipboard%2Ftopic%2Fscience")
                .putExtra("expireAt", String.valueOf(expireAt));
        // The broadcast reaches whatever receiver the app registers for this action, as a
        // delivered push would.
        app.sendBroadcast(push);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor(() -> notifications.size() == 1);
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Your weekly digest is ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent is a PendingIntent whose saved intent holds the action URL as its
        // data, so tapping the notification opens that link.
        assertEquals("flipboard://showSection/flipboard%2Ftopic%2Fscience",
                shadowOf(shown.contentIntent).getSavedIntent().getDataString());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm is taken as the expiry; its trigger time must equal expireAt
        // exactly.
        ShadowAlarmManager.ScheduledAlarm expiry = alarms.getNextScheduledAlarm();
        assertEquals(expireAt, expiry.getTriggerAtMs());
        // Sending the alarm's PendingIntent runs the expiry handling, and idling the main looper
        // lets posted work cancel the notification before the count is checked.
        expiry.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications.size());
    }
}
