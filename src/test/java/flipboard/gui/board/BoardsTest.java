package flipboard.gui.board;

import static flipboard.activities.FirstLaunchTest.waitFor;
import static flipboard.gui.board.HomeTest.find;
import static flipboard.gui.board.HomeTest.isOnScreen;
import static flipboard.gui.board.HomeTest.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.app.StubServerApplication;
import flipboard.flip.FlipView;
import flipboard.gui.TopicTagView;
import flipboard.gui.UsernameTextView;
import flipboard.gui.section.SectionScreenTest;
import flipboard.gui.section.item.SectionViewHolder;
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
        return find(root, v -> type.isInstance(v) && text.contentEquals(((TextView) v).getText()) && isOnScreen(v));
    }

    /** The carousel's page on the screen. */
    private static View currentPage(HomeCarouselActivity home) {
        ViewGroup pager = home.getViewPager2();
        return find(pager, v -> v.getParent() == pager && v.getLeft() == pager.getScrollX());
    }

    /** Flips the board's page on home open, on to an item of the topic whose items' ids start with the prefix. */
    private static View openTo(HomeCarouselActivity home, FlipView board, String itemPrefix) throws InterruptedException {
        board.flipToPage(1, true);
        HomeTest.drawFrames(home);
        return SectionScreenTest.flipTo(board, v -> v instanceof SectionViewHolder && isOnScreen(v)
                && ((SectionViewHolder) v).getItem() != null && ((SectionViewHolder) v).getItem().getId().startsWith(itemPrefix));
    }

    /** The topics the stand-in keeps for the board. */
    private static List<String> storedTopics(Section board) {
        List<String> titles = new ArrayList<>();
        for (TopicInfo topic : FlapClient.getClient().getBoardInfo(board.getBoardId()).toBlocking().single().getResults().get(0).getSubsections()) {
            titles.add(topic.title);
        }
        return titles;
    }

    /** In the open customization sheet, taps the topics and saves; the stand-in then keeps the expected ones. */
    private static void customize(View screen, Section board, List<String> expected, String... taps) throws InterruptedException {
        View sheet = find(screen, v -> v.getId() == R.id.topic_picker_cloud);
        waitFor(() -> shown(sheet, TopicTagView.class, "#FOOD") != null);
        for (String tap : taps) {
            shown(sheet, TopicTagView.class, tap).performClick();
        }
        onScreen(screen.findViewById(R.id.save_button)).performClick();
        waitFor(() -> storedTopics(board).equals(expected));
        assertEquals(expected, storedTopics(board));
    }

    @Test
    public void aBoardMadeFromARecommendationIsOnHomeKeepsItsCustomizationAndItsGuideListsItsTopics() throws Exception {
        FlipboardManager.INSTANCE.onLoggedIn(FlapClient.getClient()
                .connect("boards@example.org", "Board Maker", "s3cret", null, "android", null).toBlocking().single());
        HomeTest.favourite("flipboard/topic%2Fscience");
        StubServerApplication.server.failNextCall("flipboard/recommendBoards");
        HomeCarouselActivity home = HomeTest.openHome(1);
        View screen = home.getWindow().getDecorView();

        // the title strip's last title opens the creator page: its recommendations failed, and its retry lists them
        ViewGroup titles = (ViewGroup) ((ViewGroup) home.findViewById(R.id.home_carousel_title_strip)).getChildAt(0);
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
        waitFor(() -> HomeTest.favouritePages(home).size() == 2);
        Section board = home.getPagerAdapter().getSectionAt(3);
        assertEquals("Science", board.getDisplayTitle());
        HomeTest.drawFrames(home);
        customize(screen, board, List.of("Travel"), "#TRAVEL");
        HomeTest.drawFrames(home);
        FlipView flipView = (FlipView) find(currentPage(home), v -> v instanceof FlipView);
        assertNotNull(openTo(home, flipView, "travel-"));

        // its cover's menu customizes it: Travel out, Food in; opened again it shows Food
        flipView.flipToPage(0, true);
        HomeTest.drawFrames(home);
        onScreen(find(currentPage(home), v -> v.getId() == R.id.section_cover_menu_button)).performClick();
        ShadowLooper.idleMainLooper();
        ((View) shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, home.getString(R.string.edit_customize)).getParent()).performClick();
        customize(screen, board, List.of("Food"), "#TRAVEL", "#FOOD");
        HomeTest.drawFrames(home);
        assertNotNull(openTo(home, flipView, "food-"));

        // the page's info button opens its content guide, which lists its topics once pulled up
        onScreen(find(flipView.getCurrentView(), v -> v.getId() == R.id.magazine_info_button)).performClick();
        ShadowLooper.idleMainLooper();
        View guide = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        BottomSheetBehavior.from(guide.findViewById(android.support.design.R.id.design_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
        RecyclerView topics = (RecyclerView) guide.findViewById(R.id.bag_board_list);
        waitFor(() -> topics.getAdapter() != null && topics.getChildCount() == 3);
        HomeTest.drawFrames(home);
        List<String> listed = new ArrayList<>();
        find(topics, v -> v instanceof UsernameTextView && isOnScreen(v) && listed.add(((TextView) v).getText().toString()) && false);
        assertEquals(List.of("Science", "Food"), listed);
    }
}
