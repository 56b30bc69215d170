/*
 * Drives the search screen under Robolectric. searchFor builds a SearchActivity and types a query.
 * tap then walks the window's view tree with find until a shown list holds a result of the wanted
 * title and feed type, and clicks that row. The first test taps a suggestion and then the topic
 * row, and follows the started intent into a refreshed section. The second opens a found profile
 * and toggles its follow button, checking the server's follower list through follows. The third
 * submits a query expected to match nothing and waits for the empty view.
 */
package flipboard.gui.discovery;

import static flipboard.activities.FirstLaunchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import flipboard.activities.SectionActivity;
import flipboard.app.R;
import flipboard.flip.FlipView;
import flipboard.gui.FollowButton;
import flipboard.gui.board.HomeTest;
import flipboard.model.FeedSectionLink;
import flipboard.model.SearchResultItem;
import flipboard.model.UserInfo;
import flipboard.service.FlapClient;
import flipboard.service.FlapNetwork;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 10, search: typed text finds the stand-in's sections, a result opens its section; no match shows none. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Nothing is waited for here, so the returned activity may still be loading; callers poll
     * through tap or waitFor.
     */
    private static SearchActivity searchFor(String text) {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.searchBox)).setText(text);
        return activity;
    }

    /** The position of the result of this title and feed type in a shown list under the view, or -1 (list in [0]). */
    private static int find(View view, String title, String feedType, ListView[] list) {
        // Only a shown list is matched by position. A hidden list falls to the ViewGroup branch,
        // where only its child views are walked, so its items are not matched through the adapter.
        if (view instanceof ListView && view.isShown()) {
            ListView l = (ListView) view;
            // getCount and getItemAtPosition read the adapter, so rows scrolled off with no child
            // view still count.
            for (int i = 0; i < l.getCount(); i++) {
                Object o = l.getItemAtPosition(i);
                if (o instanceof SearchResultItem && title.equals(((SearchResultItem) o).title)
                        && feedType.equals(((SearchResultItem) o).feedType)) {
                    // The matching list goes back through the one-element array because the return
                    // value already carries the position.
                    list[0] = l;
                    return i;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first, with children tried in index order; the first hit ends the search.
                int found = find(((ViewGroup) view).getChildAt(i), title, feedType, list);
                if (found >= 0) {
                    return found;
                }
            }
        }
        // -1 also covers a leaf view that is neither a list nor a group.
        return -1;
    }

    private static void tap(SearchActivity activity, String title, String feedType) throws InterruptedException {
        ListView[] list = new ListView[1];
        // The search is repeated after the wait to take a fresh position and list, and the
        // assertion turns a missing row into a failure naming the title.
        waitFor(() -> find(activity.getWindow().getDecorView(), title, feedType, list) >= 0);
        int position = find(activity.getWindow().getDecorView(), title, feedType, list);
        assertTrue(title + " not shown", position >= 0);
        // The row is clicked with a null view and the position as both position and id, so the
        // list's item click listener runs as for a tapped row.
        list[0].performItemClick(null, position, position);
    }

    @Test
    public void aQueryFindsTheSectionAndOpeningItShowsItsItems() throws Exception {
        SearchActivity activity = searchFor("travel");
        // The suggestion row is tapped before the topic row of the same title is looked for.
        tap(activity, "Travel", SearchResultItem.FEED_TYPE_AUTO_SUGGEST);
        tap(activity, "Travel", SearchResultItem.FEED_TYPE_TOPIC);
        // The empty view must stay hidden while results are listed.
        assertFalse(activity.findViewById(R.id.emptyView).isShown());

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(SectionActivity.class.getName(), intent.getComponent().getClassName());
        // The slash inside the topic id is percent-encoded as %2F in the section id.
        assertEquals("flipboard/topic%2Ftravel", intent.getStringExtra("sid"));
        // the section screen shows the user's section of that id (SectionViewFragment), fetched from the server
        Section section = FlipboardManager.INSTANCE.getUser().findSection(intent.getStringExtra("sid"));
        // The section screen is not built in this test, so the section is refreshed directly and
        // its items are polled until the fetch fills them.
        Section.refresh(section, true);
        waitFor(() -> !section.items.isEmpty());
        // Index 0 is checked, so both the content and the order of the fetched items matter.
        assertEquals("Night trains are back in fashion", section.items.get(0).getTitle());
    }

    /**
     * Blocks on the single response for the followed user's followers, with a null second
     * argument, and matches by title, so two followers sharing a name cannot be told apart.
     */
    private static boolean follows(FlapNetwork flap, UserInfo followed, String name) {
        for (FeedSectionLink follower : flap.getFollowers(String.valueOf(followed.userid), null).toBlocking().single().items) {
            if (name.equals(follower.title)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aFoundUsersProfileFollowsAndUnfollowsThem() throws Exception {
        FlapNetwork flap = FlapClient.getClient();
        // The followed account is created but never signed in; only the second account becomes the
        // app's user through onLoggedIn, so that one is the follower.
        UserInfo zephyr = flap.connect("zephyr@example.org", "Zephyr Quill", "s3cret", null, "android", null).toBlocking().single();
        FlipboardManager.INSTANCE.onLoggedIn(flap.connect("finder@example.org", "Finder", "s3cret", null, "android", null).toBlocking().single());
        // a returning user has favourites (a user with a single section is not synced, see User.syncState)
        FlipboardManager.INSTANCE.getUser().addSection(new Section("flipboard/topic%2Fscience", "topic", "Science", "flipboard", null, false));
        SearchActivity activity = searchFor("zephyr");
        tap(activity, "Zephyr Quill", SearchResultItem.FEED_TYPE_AUTO_SUGGEST);
        // A user result's feed type is the literal "profile", unlike the constants used for
        // suggestions and topics.
        tap(activity, "Zephyr Quill", "profile");
        // Robolectric records started activities instead of launching them, so the intent the tap
        // started is built into a new SectionActivity here.
        SectionActivity profile = Robolectric.buildActivity(SectionActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        FlipView flipView = profile.sectionFragment.getPresenter().getFlipView();
        // the profile's feed names it a profile and its user (the follow request needs both)
        Section zephyrs = profile.sectionFragment.getPresenter().getPaginator().getSection();
        waitFor(() -> zephyrs.isFlipboardProfile() && zephyrs.tocSection.getUserid() != null);
        // The button is looked for only on the current flip page and only once it is on screen, so
        // a button laid out elsewhere is never clicked.
        waitFor(() -> HomeTest.find(flipView.getCurrentView(), v -> v instanceof FollowButton && HomeTest.isOnScreen(v)) != null);
        FollowButton follow = (FollowButton) HomeTest.find(flipView.getCurrentView(), v -> v instanceof FollowButton && HomeTest.isOnScreen(v));
        assertEquals(profile.getString(R.string.follow), follow.getText().toString());

        // Each click is checked on the server by polling follows, then by the label switching
        // between the follow and following strings; the second click must undo the first.
        follow.performClick();
        waitFor(() -> follows(flap, zephyr, "Finder"));
        assertTrue(follows(flap, zephyr, "Finder"));
        assertEquals(profile.getString(R.string.following), follow.getText().toString());
        follow.performClick();
        waitFor(() -> !follows(flap, zephyr, "Finder"));
        assertFalse(follows(flap, zephyr, "Finder"));
        assertEquals(profile.getString(R.string.follow), follow.getText().toString());
    }

    @Test
    public void aQueryWithNoMatchShowsNoResults() throws Exception {
        SearchActivity activity = searchFor("qwxz");
        // Enter submits the query; the progress bar must show at once and then hide, and only
        // after that is the empty view checked.
        activity.findViewById(R.id.searchBox).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        View progress = activity.findViewById(R.id.progressBar_2);
        assertTrue(progress.isShown());
        waitFor(() -> !progress.isShown());
        assertTrue(activity.findViewById(R.id.emptyView).isShown());
    }
}
