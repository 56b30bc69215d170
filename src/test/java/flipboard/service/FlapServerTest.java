/*
 * Calls the server client directly, blocking on each single-value response. One test creates an
 * account, logs in with the right and with a wrong password, and compares user ids. The other
 * refreshes the science topic section and checks that every fetched item id carries the sci-
 * prefix.
 */
package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static flipboard.activities.FirstLaunchTest.waitFor;

import flipboard.model.FeedItem;
import flipboard.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own network calls, answered by the Flap stand-in that server_baseurl points at. */
@RunWith(RobolectricTestRunner.class)
public class FlapServerTest {

    @Test
    public void anAccountLogsInWithItsPasswordAndIsRefusedAnother() {
        FlapNetwork flap = FlapClient.getClient();
        UserInfo created = flap.connect("reader@example.org", "Reader", "s3cret", null, "android", null)
                .toBlocking().single();
        assertTrue(created.success);

        UserInfo loggedIn = flap.login("reader@example.org", "s3cret").toBlocking().single();
        assertTrue(loggedIn.success);
        // A matching userid shows that login found the account connect created instead of a
        // different one.
        assertEquals(created.userid, loggedIn.userid);

        UserInfo refused = flap.login("reader@example.org", "guess").toBlocking().single();
        assertFalse(refused.success);
    }

    @Test
    public void aSectionIsFilledFromTheServersFeed() throws Exception {
        Section section = new Section("flipboard/topic%2Fscience", null, "Science", "flipboard", null, false);
        // The fetch is polled through hasItems, and the assertion after the wait fails if it never
        // filled the section.
        Section.refreshSection(section, false);
        waitFor(section::hasItems);

        assertTrue(section.hasItems());
        for (FeedItem item : section.items) {
            // The id is the failure message, so it names the item that lacks the prefix.
            assertTrue(item.getId(), item.getId().startsWith("sci-"));
        }
    }
}
