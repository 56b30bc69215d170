/*
 * Supplies helpers that other section tests share, and checks the section screen. openSection
 * starts SectionActivity through the same intent helper the app uses and returns its FlipView.
 * find walks a view tree both to return the first view of a type and to collect the ids of items
 * whose views are on screen; itemsOnPage applies it to the current page. flipTo flips page by
 * page, waiting for each page to exist and running the looper until the flip settles, until a
 * predicate matches. The tests cover a magazine's paging and refresh, an album on a tablet-sized
 * screen, and the empty view.
 */
package flipboard.gui.section;

import static flipboard.activities.FirstLaunchTest.waitFor;
import static flipboard.gui.board.HomeTest.isOnScreen;
import static flipboard.gui.board.HomeTest.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flipboard.bottomsheet.commons.IntentPickerSheetView;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import flipboard.activities.SectionActivity;
import flipboard.app.R;
import flipboard.flip.FlipView;
import flipboard.gui.NoContentView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.board.HomeTest;
import flipboard.gui.section.item.AlbumItemView;
import flipboard.gui.section.item.SectionViewHolder;
import flipboard.model.UserInfo;
import flipboard.service.FlapClient;
import flipboard.service.FlapNetwork;
import flipboard.service.FlipboardManager;
import flipboard.util.ActivityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Job 6, reading a section: its items come from the server grouped into pages that flip and refresh; a tablet's album opens and shares. */
@RunWith(RobolectricTestRunner.class)
public class SectionScreenTest {

    public static <T extends View> T find(View view, Class<T> type, Set<String> itemIds) {
        // The view itself is the first candidate, so a match at the top wins over any match below
        // it.
        T found = type.isInstance(view) ? type.cast(view) : null;
        // an item counts as shown only when its view takes room on the screen
        if (view instanceof SectionViewHolder && ((SectionViewHolder) view).getItem() != null && isOnScreen(view)) {
            // Ids go into the caller's set, so one set can gather items across calls; callers pass
            // a LinkedHashSet, which keeps first-seen order.
            itemIds.add(((SectionViewHolder) view).getItem().getId());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T inChild = find(((ViewGroup) view).getChildAt(i), type, itemIds);
                // Every child is still visited after a match so all on-screen ids are collected,
                // while only the first match in pre-order is kept.
                found = found != null ? found : inChild;
            }
        }
        return found;
    }

    public static Set<String> itemsOnPage(FlipView flipView) {
        Set<String> ids = new LinkedHashSet<>();
        // View.class matches every view, so the returned view is ignored and the call runs only
        // for the collected ids.
        find(flipView.getCurrentView(), View.class, ids);
        return ids;
    }

    public static FlipView openSection(String remoteId, String feedType) {
        // A plain Activity is enough as the launching context; its started intent is read back and
        // used to build the section screen.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityUtil.openSectionById(home, remoteId, feedType, "Reading", "flipboard", null, "home");
        Intent intent = shadowOf(home).getNextStartedActivity();
        SectionActivity activity = Robolectric.buildActivity(SectionActivity.class, intent).setup().get();
        return activity.sectionFragment.getPresenter().getFlipView();
    }

    /** Flips through the section's pages as a user does, until a page shows a view of the type; null if none does. */
    public static <T extends View> T flipTo(FlipView flipView, Class<T> type) throws InterruptedException {
        // type::isInstance turns the class into the predicate; casting a null result stays null.
        return type.cast(flipTo(flipView, type::isInstance));
    }

    /** Flips through the section's pages as a user does, until a page shows a wanted view; null if none does. */
    public static View flipTo(FlipView flipView, Predicate<View> wanted) throws InterruptedException {
        // At most ten pages are tried, starting at page 0, so a wanted view only beyond the tenth
        // page gives null.
        for (int page = 0; page < 10; page++) {
            int next = page;
            // next copies page because the lambda needs an effectively final value; the wait holds
            // until the adapter has a page at that index.
            waitFor(() -> flipView.getAdapter().getCount() > next);
            flipView.flipToPage(page, true);
            // Two seconds of main looper time let the animated flip settle before the current view
            // is read.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            View found = HomeTest.find(flipView.getCurrentView(), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static TextView emptyMessage(FlipView flipView) {
        NoContentView empty = find(flipView.getCurrentView(), NoContentView.class, new LinkedHashSet<>());
        // The message is the first TextView inside the first NoContentView on the current page;
        // the id sets passed here are thrown away.
        return empty == null ? null : find(empty, TextView.class, new LinkedHashSet<>());
    }

    @Test
    public void aMagazinesFlipsArePagedAFlipShowsTheNextUpToTheLastAndARefreshBringsANewOne() throws Exception {
        FlapNetwork flap = FlapClient.getClient();
        UserInfo info = flap.connect("section.reader@example.org", "Section Reader", "s3cret", null, "android", null).toBlocking().single();
        FlipboardManager.INSTANCE.onLoggedIn(info);
        // The magazine belongs to the signed-in user, and its remote id is where every flip below
        // is composed.
        String magazine = flap.createMagazine("Reading", "", "public").toBlocking().single().getMagazine().remoteid;
        // 14 flips come in two fetches, the second while the first pages are laid out
        for (String id : new String[] {"sci-1", "sci-2", "sci-3", "sci-4", "sci-5", "tech-1", "tech-2", "tech-3", "tech-4",
                "tech-5", "travel-1", "travel-2", "travel-3", "travel-4"}) {
            // Each compose adds one flip; the assertions expect ids flip-1 to flip-14 in compose
            // order.
            flap.compose(null, "flipboard", id, null, List.of(magazine), null).toBlocking().single();
        }
        FlipView flipView = openSection(magazine, "magazine");
        // At least two pages must exist before page 1 is flipped to.
        waitFor(() -> flipView.getAdapter().getCount() > 1);
        assertTrue(onScreen(flipView).getAdapter().getCount() > 1);
        Set<String> first = itemsOnPage(flipView);
        assertTrue(first.toString(), first.contains("flip-14")); // the newest flip first

        // Page 1 must hold flip-13 and not flip-14, so the first two pages do not overlap.
        flipView.flipToPage(1, true);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Set<String> second = itemsOnPage(flipView);
        assertTrue(second.toString(), second.contains("flip-13") && !second.contains("flip-14"));
        // flipping on as a user does (a flip that comes to rest asks for more), page by page as the pages come, reaches every flip
        Set<String> all = new LinkedHashSet<>(first);
        all.addAll(second);
        // The loop stops once all 14 ids are seen or page 13 is passed, and each page is waited
        // for before the flip.
        for (int page = 2; page < 14 && all.size() < 14; page++) {
            int next = page;
            waitFor(() -> flipView.getAdapter().getCount() > next);
            flipView.flipToPage(page, true);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            all.addAll(itemsOnPage(flipView));
        }
        for (int flip = 1; flip <= 14; flip++) {
            assertTrue(all.toString(), all.contains("flip-" + flip));
        }

        // The jump back to page 0 is not animated, and idling settles it before the refresh.
        flipView.flipToPage(0, false);
        ShadowLooper.idleMainLooper();
        // The fifteenth flip is added only after the section has loaded, so only a refresh can
        // show it.
        flap.compose(null, "flipboard", "travel-5", null, List.of(magazine), null).toBlocking().single();
        FLToolbar toolbar = onScreen(find(flipView.getCurrentView(), FLToolbar.class, new LinkedHashSet<>()));
        // The refresh runs through the toolbar's menu action, as a tap on that item would.
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_refresh, 0);
        waitFor(() -> itemsOnPage(flipView).contains("flip-15"));
        // After the refresh the screen stays on page 0, where the new flip must appear.
        assertEquals(0, flipView.getCurrentItem());
        assertTrue(itemsOnPage(flipView).toString(), itemsOnPage(flipView).contains("flip-15"));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void onATabletAnAlbumsImageCountOpensItsPicturesAndItsShareButtonOffersTheApps() throws Exception {
        FlipView flipView = openSection("flipboard/feed%2Fdaily-bulletin", "feed");
        SectionActivity screen = (SectionActivity) flipView.getContext();
        AlbumItemView album = flipTo(flipView, AlbumItemView.class);
        // The click is checked through the next started intent, which Robolectric records instead
        // of launching.
        onScreen(album.imageCount).performClick();
        Intent pictures = shadowOf(screen).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), pictures.getComponent().getClassName());
        assertEquals("bulletin-4", pictures.getStringExtra("sid")); // the album's pictures, as a section
        onScreen(album.share).performClick();
        // Sharing shows an intent picker in the activity's bottom sheet, so the test waits for
        // that sheet rather than for a started intent.
        waitFor(() -> screen.bottomSheetLayout.getSheetView() instanceof IntentPickerSheetView);
    }

    @Test
    public void aSectionWithNothingInItShowsItsEmptyView() throws Exception {
        FlipView flipView = openSection("flipboard/topic%2Fnothing-here", "topic");
        String noContent = flipView.getContext().getString(R.string.no_content_message);
        // contentEquals compares the string resource with the TextView's CharSequence directly;
        // the wait also covers the time before the empty view exists.
        waitFor(() -> emptyMessage(flipView) != null && noContent.contentEquals(emptyMessage(flipView).getText()));
        assertEquals(noContent, onScreen(emptyMessage(flipView)).getText().toString());
    }
}
