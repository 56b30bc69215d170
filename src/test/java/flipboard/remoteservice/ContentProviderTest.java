/*
 * Reads the app's content providers through the application's ContentResolver, as another app
 * would. textItems queries the feed items URI with the selection arguments technology, en, US and
 * TEXT and collects the first column of each row. The test signs in a user, refreshes the
 * technology topic section, keeps the ids of items that are posts, and waits until the provider
 * returns exactly those ids in the same order. It then reads the display name from the auth user
 * URI.
 */
package flipboard.remoteservice;

import static flipboard.activities.FirstLaunchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.FeedItem;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: another app asks the content providers for the feed items and the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {

    /** What another app gets asking for the technology text feed of the US. */
    private static List<String> textItems() {
        List<String> ids = new ArrayList<>();
        // Try-with-resources closes the cursor even when a read fails; the arguments go in the
        // selectionArgs slot, with a null selection.
        try (Cursor items = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://flipboard.remoteservice.feeds/feeditems"), null, null, new String[]{"technology", "en", "US", "TEXT"}, null)) {
            while (items.moveToNext()) {
                // Column 0 is read as the item id, which the test compares with FeedItem ids.
                ids.add(items.getString(0));
            }
        }
        return ids;
    }

    @Test
    public void anotherAppsQueryGetsTheUsersItemsAndAccount() throws Exception {
        FlipboardManager.INSTANCE.onLoggedIn(FlapClient.getClient()
                .connect("lib@example.org", "Library Reader", "s3cret", null, "android", null).toBlocking().single());
        // externalLibraryFeeds.json maps technology/us/text to this section; the user reads it, so its items are kept
        Section section = new Section("flipboard/topic%2Ftechnology", null, "Technology", "flipboard", null, false);
        Section.refreshSection(section, false);
        waitFor(section::hasItems);
        List<String> textIds = new ArrayList<>();
        for (FeedItem item : section.items) {
            if (item.isPost()) {
                textIds.add(item.getId());
            }
        }

        // The provider may return nothing until the kept items are available, so the query is
        // polled; the comparison below then requires the same post ids in the same order.
        waitFor(() -> !textItems().isEmpty());
        assertEquals(textIds, textItems());

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor user = resolver.query(Uri.parse("content://flipboard.auth/user"), null, null, null, null)) {
            // moveToFirst fails the test when the cursor has no row for the signed-in user.
            assertTrue(user.moveToFirst());
            assertEquals("Library Reader", user.getString(user.getColumnIndex("displayName")));
        }
    }
}
