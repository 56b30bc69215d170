/*
 * Robolectric tests of the home screen and the content guide, plus static helpers that BoardsTest
 * also uses. The helpers favourite, openHome and favouritePages share state through the stub
 * server reached by FlapClient and through singletons such as FlipboardManager.INSTANCE and
 * UserDataCache.INSTANCE. A test logs in, stores favourites, then opens home and waits until the
 * pager shows them. Views are located by the depth-first find, and taps go only to views that
 * isOnScreen accepts. drawFrames and dragUp advance the main looper by hand so that animations and
 * touch handling run as on a device.
 */
package flipboard.gui.board;

import static flipboard.activities.FirstLaunchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.afollestad.materialdialogs.DialogAction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import flipboard.activities.ContentDrawerPhoneActivity;
import flipboard.activities.ContentDrawerTabletActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.SearchTabletActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.TOCActivity;
import flipboard.app.R;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.FLTextIntf;
import flipboard.gui.MagazineTileView;
import flipboard.gui.MetricBar;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.gui.personal.TocGridTile;
import flipboard.gui.personal.TocPresenter;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.gui.section.item.CarouselCardView;
import flipboard.gui.toc.TOCPage;
import flipboard.gui.toc.TOCView;
import flipboard.gui.toc.TileContainer;
import flipboard.io.UserDataCache;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.service.FlapClient;
import flipboard.service.FlapNetwork;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job: home, as carousel pages of the favourites or as TOC tiles of the sections, and the content guide feeding it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Remote ids of three topic sections; %2F is the percent-encoded slash inside each id.
     */
    private static final String SCIENCE = "flipboard/topic%2Fscience";
    private static final String TRAVEL = "flipboard/topic%2Ftravel";
    private static final String FOOD = "flipboard/topic%2Ffood";

    /**
     * Blocking on the last emission ensures the favourite is stored before the method returns, so
     * a later openHome counts it.
     */
    static void favourite(String remoteId) {
        UserDataCache.INSTANCE.addFavorites(new Section(remoteId, null, null, "flipboard", null, false), "test")
                .toBlocking().last();
    }

    /** The remote ids of the carousel's section pages: after the profile and the cover stories, before the creator. */
    static List<String> favouritePages(HomeCarouselActivity home) {
        // Pager indices 0 and 1 are the profile and the cover stories, and the last index is the
        // creator. A count of 6 yields indices 2 to 4, which are three favourites.
        List<String> ids = new ArrayList<>();
        for (int i = 2; i < home.getPagerAdapter().getCount() - 1; i++) {
            ids.add(home.getPagerAdapter().getSectionAt(i).getRemoteId());
        }
        return ids;
    }

    /**
     * The pager fills asynchronously, so the method polls until exactly the given number of
     * favourite pages is present; openHome(0) waits for a home with none.
     */
    static HomeCarouselActivity openHome(int favourites) throws InterruptedException {
        HomeCarouselActivity home = Robolectric.buildActivity(HomeCarouselActivity.class).setup().get();
        waitFor(() -> favouritePages(home).size() == favourites);
        return home;
    }

    /** Whether the view takes room on the screen: shown, with a size, and not clipped away by a 0-px parent. */
    public static boolean isOnScreen(View view) {
        // All four checks are needed. getGlobalVisibleRect returns false when the view is clipped
        // away entirely by its ancestors, a case the size checks cannot catch.
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && view.getGlobalVisibleRect(new Rect());
    }

    /** What a test taps or reads has to take room on the screen: a view laid out to 0 px fails here. */
    public static <T extends View> T onScreen(T view) {
        // The failure message carries the view's toString, which names the view that had no room.
        assertTrue(view + " has no room on the screen", isOnScreen(view));
        return view;
    }

    /**
     * This is a depth-first, pre-order search that returns the first view matching the predicate,
     * or null. A predicate that records views and returns false works as a visitor over the whole
     * tree, as several tests below use it.
     */
    public static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        // The instanceof test sits in the loop condition, so leaf views end the loop without a
        // cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the screen's animations (the pager's scroll to a page) run, drawing its frames as the phone would. */
    static void drawFrames(Activity activity) {
        // Sixty steps of 16 ms advance the clock by 960 ms in total. Each step draws the decor
        // view onto a 320 by 470 bitmap, so work that runs while drawing also takes place.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Drags a row of the list by its handle up by [rows] rows, as a finger would. */
    private static void dragUp(RecyclerView list, int row, int rows) throws InterruptedException {
        // row is an index among the list's attached children, not an adapter position.
        View handle = onScreen(list.getChildAt(row).findViewById(R.id.fav_reorder_item_handle));
        int[] at = new int[2];
        int[] listAt = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        // The coordinates are taken relative to the list, since the events are dispatched to the
        // list, and they aim at the centre of the handle.
        float x = at[0] - listAt[0] + handle.getWidth() / 2f;
        float y = at[1] - listAt[1] + handle.getHeight() / 2f;
        // Each move goes a quarter of a row. With rows = 2 there are 10 moves, so the finger
        // travels 2.5 rows up and ends half a row past the target.
        float step = list.getChildAt(row).getHeight() / 4f;
        long t = SystemClock.uptimeMillis();
        // Every event shares down time t, which makes them one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4 * rows + 2; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y - step * i, 0));
            // Idling after each move lets the list's drag handling run before the next event.
            ShadowLooper.idleMainLooper();
        }
        // The finger lifts at the last move's position, 500 ms after it touched down.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y - step * (4 * rows + 2), 0));
    }

    @Test
    public void homeShowsTheFavouritesInOrderAndKeepsAReorderAndARemovalAfterARestart() throws Exception {
        FlipboardManager.INSTANCE.onLoggedIn(FlapClient.getClient()
                .connect("home@example.org", "Home Reader", "s3cret", null, "android", null).toBlocking().single());
        favourite(SCIENCE);
        favourite(TRAVEL);
        favourite(FOOD);
        // Three favourites stored in order must appear as pages in that order.
        HomeCarouselActivity home = openHome(3);
        assertEquals(List.of(SCIENCE, TRAVEL, FOOD), favouritePages(home));
        // the title strip names each favourite's page, and the header's buttons can be tapped
        ViewGroup titles = (ViewGroup) ((ViewGroup) home.findViewById(R.id.home_carousel_title_strip)).getChildAt(0);
        // Title indices line up with the pager, so titles 2 to 4 are the favourites; the wait ends
        // once FOOD is shown at index 4.
        waitFor(() -> titles.getChildCount() > 4 && "FOOD".contentEquals(((TextView) titles.getChildAt(4)).getText()));
        for (int i = 2; i < 5; i++) {
            assertEquals(List.of("SCIENCE", "TRAVEL", "FOOD").get(i - 2), ((TextView) onScreen(titles.getChildAt(i))).getText().toString());
        }
        onScreen(home.findViewById(R.id.toolbar_main_btn_notifications));
        onScreen(home.findViewById(R.id.toolbar_main_btn_avatar_container));
        // the search button belongs to the profile's bar and slides in with it: laid out as tall as the header
        View search = home.findViewById(R.id.toolbar_main_btn_search);
        // Only a width is required, as the comment above says; the height must equal the header's.
        assertTrue(search.getWidth() > 0 && search.getHeight() == home.findViewById(R.id.home_carousel_header).getHeight());

        // The cover's menu offers the reorder sheet: food goes up to the top, then science is removed.
        onScreen(find(home.getWindow().getDecorView(), v -> v.getId() == R.id.section_cover_menu_button && isOnScreen(v))).performClick();
        // The reorder entry is found by its text, and its parent row is the view that takes the
        // tap.
        View reorder = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof TextView
                && home.getString(R.string.reorder_section).contentEquals(((TextView) v).getText()));
        ((View) reorder.getParent()).performClick();
        // Idling lets the reorder sheet open before its list is read.
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.reorder_favorites_recycler_view);
        // Row 3 is dragged up two rows.
        dragUp(list, 3, 2);
        // the sheet's progress dialog closes once the server has the move
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        View scienceRow = find(list, v -> v instanceof TextView && "Science".contentEquals(((TextView) v).getText()));
        // The remove button sits in the same row as the Science label, so it is reached through
        // the label's parent.
        onScreen(((View) scienceRow.getParent()).findViewById(R.id.fav_reorder_item_remove)).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FLAlertDialog);
        ((FLAlertDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The sheet's list shrinking to 3 items marks the removal as done.
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        // A fresh home showing Food before Travel proves that both the move and the removal were
        // kept.
        assertEquals(List.of(FOOD, TRAVEL), favouritePages(openHome(2)));
    }

    @Test
    public void aProfileWithTwoMagazinesShowsTwoTiles() throws Exception {
        FlapNetwork flap = FlapClient.getClient();
        FlipboardManager.INSTANCE.onLoggedIn(flap.connect("two.magazines@example.org", "Curator", "s3cret", null, "android", null).toBlocking().single());
        flap.createMagazine("Rivers", "", "public").toBlocking().single();
        flap.createMagazine("Gardens", "", "public").toBlocking().single();
        // The second login follows the two creations, so the user data it returns includes both
        // magazines.
        FlipboardManager.INSTANCE.onLoggedIn(flap.login("two.magazines@example.org", "s3cret").toBlocking().single());
        HomeCarouselActivity home = openHome(0);

        // the avatar opens the profile, whose magazine count shows the magazines' grid
        onScreen(home.findViewById(R.id.toolbar_main_btn_avatar_container)).performClick();
        drawFrames(home);
        // The avatar moves the pager to page 0, the profile.
        assertEquals(0, home.getViewPager2().getCurrentItem());
        onScreen(home.findViewById(R.id.toolbar_main_btn_search));
        // Child 2 of the metric bar is taken as the magazine count.
        TextView magazineCount = (TextView) ((MetricBar) home.findViewById(R.id.profile_metric_bar)).getChildAt(2);
        // The text is the count, a newline, then the plural label.
        assertEquals("2\n" + home.getString(R.string.metric_magazine_count_other), magazineCount.getText().toString());
        onScreen(magazineCount).performClick();
        List<String> tiles = new ArrayList<>();
        // Tiles load asynchronously, so each poll collects them again, clearing first so that
        // repeated polls do not add duplicates.
        waitFor(() -> {
            tiles.clear();
            find(home.getWindow().getDecorView(), v -> {
                if (v instanceof MagazineTileView && isOnScreen(v)) {
                    tiles.add(((MagazineTileView) v).titleTextView.getText().toString());
                }
                return false;
            });
            return tiles.size() == 2;
        });
        // Sorting removes any dependence on tile order, which the test does not check.
        tiles.sort(null);
        assertEquals(List.of("Gardens", "Rivers"), tiles);
    }

    @Test
    public void aSectionAddedFromTheContentGuideIsATileOnHome() throws Exception {
        // commit() writes synchronously, so the TOC style is in place before any activity reads
        // it.
        FlipboardManager.INSTANCE.getSharedPrefs().edit().putString("pref_root_screen_style", "TOC").commit();
        FlipboardManager.clearFirstLaunch();

        // A link into the guide's News category, whose section brick is tapped from home.
        Intent toGuide = new Intent(RuntimeEnvironment.getApplication(), TOCActivity.class).putExtra("selection_path", "news");
        Activity toc = Robolectric.buildActivity(TOCActivity.class, toGuide).setup().get();
        // Given a selection_path, the TOC activity starts the guide, and the intent it started is
        // used to build that activity.
        Intent guideIntent = shadowOf(toc).getNextStartedActivity();
        ContentDrawerPhoneActivity guide = Robolectric.buildActivity(ContentDrawerPhoneActivity.class, guideIntent).setup().get();
        // More than one child in the flipper means the News category view has been pushed above
        // the root.
        waitFor(() -> guide.findViewById(R.id.content_drawer_flipper) != null
                && ((ViewGroup) guide.findViewById(R.id.content_drawer_flipper)).getChildCount() > 1);
        ContentDrawerView news = (ContentDrawerView) ((ViewFlipper) guide.findViewById(R.id.content_drawer_flipper)).getCurrentView();
        ShadowLooper.idleMainLooper();
        // Tapping the first visible brick image must start a SectionActivity.
        onScreen(find(news.listView, v -> v.getId() == R.id.carouselCardImageView && isOnScreen(v))).performClick();
        assertEquals(SectionActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Home is built from whatever intent the launch activity started.
        Activity home = Robolectric.buildActivity(TOCActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
        List<String> tiles = new ArrayList<>();
        // The find predicate returns false, so it visits every view while collecting tile remote
        // ids in tree order.
        find(home.getWindow().getDecorView(), v -> {
            if (v instanceof TileContainer) {
                tiles.add(((TileContainer) v).getSection().getRemoteId());
            }
            return false;
        });
        List<String> sections = new ArrayList<>();
        for (Section section : FlipboardManager.INSTANCE.getUser().sections) {
            sections.add(section.getRemoteId());
        }
        // The tiles must match the user's sections one for one, in the same order.
        assertEquals(sections, tiles);
        assertEquals("flipboard/feed%2Fdaily-bulletin", tiles.get(tiles.size() - 1));
    }

    @Test
    public void theContentGuideLinkShowsItsSectionsAndOneFollowedThereIsATileOnTheProfile() throws Exception {
        FlipboardManager.INSTANCE.onLoggedIn(FlapClient.getClient()
                .connect("guide@example.org", "Guide Reader", "s3cret", null, "android", null).toBlocking().single());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showcontentguide"));
        // The deep link is handed to the URL handler, which starts the activity that hosts the
        // guide.
        Activity handler = Robolectric.buildActivity(FlipboardUrlHandler.class, link).setup().get();
        GenericFragmentActivity guide = Robolectric.buildActivity(GenericFragmentActivity.class,
                shadowOf(handler).getNextStartedActivity()).setup().get();
        ListView list = (ListView) find(guide.getWindow().getDecorView(), v -> v instanceof ListView);
        // The list fills asynchronously; the item at position 0 is then read as the spotlight
        // carousel card.
        waitFor(() -> list.getCount() > 0);
        List<String> spotlight = new ArrayList<>();
        for (ConfigSection section : ((CarouselCard) list.getItemAtPosition(0)).sections) {
            spotlight.add(String.valueOf(section.remoteid));
        }
        assertEquals(List.of("flipboard/topic%2Ftechnology", TRAVEL), spotlight);
        // the guide's other folders follow it
        List<String> folders = new ArrayList<>();
        // Only ConfigFolder items are kept, in list order.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof ConfigFolder) {
                folders.add(((ConfigFolder) list.getItemAtPosition(i)).getTitle());
            }
        }
        assertEquals(List.of("Topics", "News"), folders);

        // a tap on a spotlight page follows its section and opens it
        ShadowLooper.idleMainLooper();
        // The page is the first child of the first carousel card view in the list.
        View page = ((CarouselCardView) find(list, v -> v instanceof CarouselCardView)).getChildAt(0);
        page.findViewById(R.id.carouselCardImageView).performClick();
        // The title is read from the same page that was tapped, so it names the section just
        // followed.
        String followed = ((FLTextIntf) page.findViewById(R.id.carouselCardTitleTextView)).getText().toString();

        // the profile (the header's TOC button) shows the followed sections as tiles
        HomeCarouselActivity home = Robolectric.buildActivity(HomeCarouselActivity.class).setup().get();
        home.findViewById(R.id.toolbar_main_btn_toc).performClick();
        // The grid is told apart from other RecyclerViews by its adapter type.
        View toc = find(home.getWindow().getDecorView(), v -> v instanceof RecyclerView
                && ((RecyclerView) v).getAdapter() instanceof TocPresenter.TocGridAdapter);
        waitFor(() -> ((RecyclerView) toc).getAdapter().getItemCount() > 0);
        drawFrames(home);
        TocGridTile tile = (TocGridTile) find(toc, v -> v instanceof TocGridTile);
        // the followed section is a topic (its feed says so): its tile shows the title as a hashtag
        assertEquals(ItemDisplayUtil.styleHashtag(followed).toString(), tile.titleTextView.getText().toString());

        // the guide's brick for the whole guide opens the full content guide
        onScreen(find(list, v -> v.getId() == R.id.carouselCardImageView && ((View) v.getParent()).getId() == R.id.column1)).performClick();
        // The brick is the card image whose parent is column1, and a tap on it must start the
        // phone content drawer.
        assertEquals(ContentDrawerPhoneActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the screen at a point (in pixels) as a finger does. */
    private static void tapAt(Activity activity, float x, float y) {
        // Down and up go to the same point 50 ms apart, which makes a tap; idling then runs any
        // posted click handling.
        long t = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void onATabletTheTocsPageEndsEditingItsAccountOpensTheFavouritesAndATapBesideAPanelClosesIt() throws Exception {
        FlipboardManager.clearFirstLaunch();
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        TOCActivity toc = Robolectric.buildActivity(TOCActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
        TOCView tocView = (TOCView) find(toc.getWindow().getDecorView(), v -> v instanceof TOCView);
        // a tile held and let go leaves the tiles in editing, a tap on the page ends it
        onScreen(find(tocView, v -> v instanceof TileContainer && v.isLongClickable())).performLongClick();
        long t = SystemClock.uptimeMillis();
        // An up event ends the held gesture; the wait below then requires the tiles to be editing.
        tocView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 200, 0));
        waitFor(tocView::isEditing);
        // A tap on the visible page must end editing.
        onScreen(find(tocView, v -> v instanceof TOCPage && isOnScreen(v))).performClick();
        assertFalse(tocView.isEditing());

        onScreen(toc.findViewById(R.id.toc_account_icon)).performClick();
        ContentDrawerTabletActivity panel = Robolectric.buildActivity(ContentDrawerTabletActivity.class, shadowOf(toc).getNextStartedActivity()).setup().get();
        // The panel is ready once a tile in it takes room on the screen.
        waitFor(() -> find(panel.getWindow().getDecorView(), v -> v instanceof TocGridTile && isOnScreen(v)) != null);
        // The point (600, 600) lies outside the panel, so a tap there must finish the panel.
        tapAt(panel, 600, 600);
        assertTrue(panel.isFinishing());

        onScreen(toc.findViewById(R.id.toc_search_box_container)).performClick();
        // The clock moves on one second so the box can widen before the search panel's intent is
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the box widens, then the search panel opens
        SearchTabletActivity search = Robolectric.buildActivity(SearchTabletActivity.class, shadowOf(toc).getNextStartedActivity()).setup().get();
        // A tap at (200, 600) lands inside the search panel and leaves it open, while (600, 600)
        // closes it.
        tapAt(search, 200, 600);
        assertFalse(search.isFinishing());
        tapAt(search, 600, 600);
        assertTrue(search.isFinishing());
    }
}
