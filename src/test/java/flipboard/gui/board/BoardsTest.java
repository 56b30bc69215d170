package flipboard.gui.board;

import static flipboard.activities.FirstLaunchTest.waitFor;
import static flipboard.gui.board.HomeTest.find;
import static flipboard.gui.board.HomeTest.isOnScreen;
import static flipboard.gui.board.HomeTest.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import flipboard.app.R;
import flipboard.app.StubServerApplication;
import flipboard.flip.FlipView;
import flipboard.gui.TopicTagView;
import flipboard.gui.UsernameTextView;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.gui.section.SectionScreenTest;
import flipboard.model.FeedItem;
import flipboard.model.TopicInfo;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 9, boards: made from home's recommendations, customized, and their content guide. */
@RunWith(RobolectricTestRunner.class)
public class BoardsTest {

    private static View shown(View root, Class<? extends TextView> type, String text) {
        // contentEquals compares characters only, so a styled or spanned text still matches. Views
        // that are hidden or laid out to 0 px never match.
        return find(root, v -> type.isInstance(v) && text.contentEquals(((TextView) v).getText()) && isOnScreen(v));
    }

    /** The carousel's page on the screen. */
    private static View currentPage(HomeCarouselActivity home) {
        ViewGroup pager = home.getViewPager2();
        // The page in view is the pager's direct child whose left edge equals the scroll offset.
        // Deeper views that share that left edge are skipped. Returns null while the pager rests
        // between pages.
        return find(pager, v -> v.getParent() == pager && v.getLeft() == pager.getScrollX());
    }

    /**
     * Reads the board's page on home from its cover, flipping forward as a finger does, each flip coming to rest, until no
     * page follows; the ids of the items shown, in order, a page after another.
     */
    private static List<String> readFromCover(HomeCarouselActivity home, FlipView board) throws InterruptedException {
        List<String> shown = new ArrayList<>();
        // Page 0 is the cover, so reading starts at 1 and the cover's items are not counted.
        for (int page = 1; ; page++) {
            // The lambda needs an effectively final copy of page.
            int next = page;
            // More pages may load as the board is read. The count is read again after the wait, so
            // a count that stops growing ends the read.
            waitFor(() -> board.getAdapter().getCount() > next);
            if (board.getAdapter().getCount() <= page) {
                return shown;
            }
            // The flip is animated, and its frames are drawn so the page is laid out before its
            // items are read.
            board.flipToPage(page, true);
            HomeTest.drawFrames(home);
            shown.addAll(SectionScreenTest.itemsOnPage(board));
        }
    }

    /** Each of the board's items shows on some page of it, once. */
    private static void assertReadsAllOnce(HomeCarouselActivity home, FlipView flipView, Section board, String itemPrefix) throws InterruptedException {
        List<String> shown = readFromCover(home, flipView);
        Set<String> expected = new LinkedHashSet<>();
        for (FeedItem item : board.items) {
            expected.add(item.getId());
        }
        // No id is shown twice. The message lists every id read, in order.
        assertEquals(shown.toString(), new LinkedHashSet<>(shown).size(), shown.size());
        // Set equality ignores order: every board item shows somewhere, and nothing else does.
        assertEquals(expected, new LinkedHashSet<>(shown));
        // At least one item comes from the chosen topic, e.g. ids starting "travel-".
        assertTrue(shown.toString(), shown.stream().anyMatch(id -> id.startsWith(itemPrefix)));
    }

    /** The topics the stand-in keeps for the board. */
    private static List<String> storedTopics(Section board) {
        List<String> titles = new ArrayList<>();
        // Only the first result's subsections are read.
        for (TopicInfo topic : FlapClient.getClient().getBoardInfo(board.getBoardId()).toBlocking().single().getResults().get(0).getSubsections()) {
            titles.add(topic.title);
        }
        return titles;
    }

    /** In the open customization sheet, taps the topics and saves; the stand-in then keeps the expected ones. */
    private static void customize(View screen, Section board, List<String> expected, String... taps) throws InterruptedException {
        View sheet = find(screen, v -> v.getId() == R.id.topic_picker_cloud);
        // The #FOOD tag showing is taken as the sign that the cloud has loaded its tags.
        waitFor(() -> shown(sheet, TopicTagView.class, "#FOOD") != null);
        for (String tap : taps) {
            shown(sheet, TopicTagView.class, tap).performClick();
        }
        onScreen(screen.findViewById(R.id.save_button)).performClick();
        // Saving is asynchronous, so this polls. The assert after it reports the stored list if
        // the wait ends unmatched.
        waitFor(() -> storedTopics(board).equals(expected));
        assertEquals(expected, storedTopics(board));
    }

    @Test
    public void aBoardMadeFromARecommendationIsOnHomeKeepsItsCustomizationAndItsGuideListsItsTopics() throws Exception {
        FlipboardManager.INSTANCE.onLoggedIn(FlapClient.getClient()
                .connect("boards@example.org", "Board Maker", "s3cret", null, "android", null).toBlocking().single());
        HomeTest.favourite("flipboard/topic%2Fscience");
        // Only the first recommendations call fails, so the creator page shows its error and the
        // retry succeeds.
        StubServerApplication.server.failNextCall("flipboard/recommendBoards");
        HomeCarouselActivity home = HomeTest.openHome(1);
        View screen = home.getWindow().getDecorView();

        // the title strip's last title opens the creator page: its recommendations failed, and its retry lists them
        ViewGroup titles = (ViewGroup) ((ViewGroup) home.findViewById(R.id.home_carousel_title_strip)).getChildAt(0);
        // The last title belongs to the creator page, which comes after every favourite.
        titles.getChildAt(titles.getChildCount() - 1).performClick();
        HomeTest.drawFrames(home);
        waitFor(() -> find(screen, v -> v.getId() == R.id.loading_failed_button && isOnScreen(v)) != null);
        assertEquals(home.getString(R.string.server_error_title), ((TextView) onScreen(screen.findViewById(R.id.loading_failed_title))).getText().toString());
        onScreen(screen.findViewById(R.id.loading_failed_button)).performClick();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.board_creator_list);
        waitFor(() -> shown(list, TextView.class, "Food") != null);
        for (String topic : List.of("Science", "Technology", "Travel", "Food")) {
            assertNotNull(topic, shown(list, TextView.class, topic)); // Science, followed, as the recommendation
        }
        assertNull(find(screen, v -> v.getId() == R.id.loading_failed_button && isOnScreen(v)));

        // Science, tapped, is made a board: home shows it and scrolls to it, opening its customization
        ((View) shown(list, TextView.class, "Science").getParent()).performClick();
        // Two section pages: the followed Science and the new board.
        waitFor(() -> HomeTest.favouritePages(home).size() == 2);
        // Pages 0 and 1 are the profile and the cover stories, and 2 is the first favourite, so
        // the new board is at 3.
        Section board = home.getPagerAdapter().getSectionAt(3);
        assertEquals("Science", board.getDisplayTitle());
        HomeTest.drawFrames(home);
        customize(screen, board, List.of("Travel"), "#TRAVEL");
        HomeTest.drawFrames(home);
        FlipView flipView = (FlipView) find(currentPage(home), v -> v instanceof FlipView);
        assertReadsAllOnce(home, flipView, board, "travel-");

        // its cover's menu customizes it: Travel out, Food in; opened again it shows Food
        flipView.flipToPage(0, true);
        HomeTest.drawFrames(home);
        onScreen(find(currentPage(home), v -> v.getId() == R.id.section_cover_menu_button)).performClick();
        ShadowLooper.idleMainLooper();
        ((View) shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, home.getString(R.string.edit_customize)).getParent()).performClick();
        // A tag tap toggles it: #TRAVEL again removes Travel, and #FOOD adds Food.
        customize(screen, board, List.of("Food"), "#TRAVEL", "#FOOD");
        HomeTest.drawFrames(home);
        assertReadsAllOnce(home, flipView, board, "food-");

        // the page's info button opens its content guide, which lists its topics once pulled up
        onScreen(find(flipView.getCurrentView(), v -> v.getId() == R.id.magazine_info_button)).performClick();
        ShadowLooper.idleMainLooper();
        View guide = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The guide opens collapsed. Expanding it lays out the topic rows so they count as on
        // screen.
        BottomSheetBehavior.from(guide.findViewById(android.support.design.R.id.design_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
        RecyclerView topics = (RecyclerView) guide.findViewById(R.id.bag_board_list);
        waitFor(() -> topics.getAdapter() != null && topics.getChildCount() == 3);
        HomeTest.drawFrames(home);
        List<String> listed = new ArrayList<>();
        // The predicate is always false, so find visits every view and collects the on-screen
        // names in tree order. ArrayList.add returns true, so the name is added before && false.
        find(topics, v -> v instanceof UsernameTextView && isOnScreen(v) && listed.add(((TextView) v).getText().toString()) && false);
        assertEquals(List.of("Science", "Food"), listed);

        // the creator page no longer offers the board the user has
        ShadowDialog.getLatestDialog().dismiss();
        titles.getChildAt(titles.getChildCount() - 1).performClick();
        HomeTest.drawFrames(home);
        waitFor(() -> shown(list, TextView.class, "Technology") != null);
        assertNull(shown(list, TextView.class, "Science"));

        // the board's cover menu names it as it offers to delete it; once deleted, the creator page offers it again
        titles.getChildAt(3).performClick();
        HomeTest.drawFrames(home);
        flipView.flipToPage(0, true);
        HomeTest.drawFrames(home);
        onScreen(find(currentPage(home), v -> v.getId() == R.id.section_cover_menu_button && isOnScreen(v))).performClick();
        ShadowLooper.idleMainLooper();
        ((View) shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class,
                home.getString(R.string.delete_section_subtitle_format, "Science")).getParent()).performClick();
        // The confirmation alert opens after the menu closes, so this polls for it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FLAlertDialog);
        assertNotNull(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class,
                home.getString(R.string.delete_board_alert_message, "Science")));
        ((FLAlertDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Once the board is deleted, only Science is left as a section page.
        waitFor(() -> HomeTest.favouritePages(home).size() == 1);
        titles.getChildAt(titles.getChildCount() - 1).performClick();
        HomeTest.drawFrames(home);
        waitFor(() -> shown(list, TextView.class, "Science") != null);
        assertNotNull(shown(list, TextView.class, "Science"));
    }
}
