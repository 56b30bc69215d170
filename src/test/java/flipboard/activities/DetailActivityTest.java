/*
 * Robolectric tests of reading items in detail. Sections are loaded by forcing a refresh. An item
 * is opened the way the section screen opens it: the section is grouped into pages with Grouper,
 * the click goes to handleItemClick, and its started intent builds DetailActivity. Views are found
 * by a depth-first search. Web content is checked by fetching over HTTP the URL a web view last
 * loaded. The tests cover flipping to the next item, a partner's metered articles, saving an image
 * two ways, liking and commenting from the toolbar, and filing and then extending an issue.
 */
package flipboard.activities;

import static flipboard.activities.FirstLaunchTest.waitFor;
import static flipboard.gui.board.HomeTest.onScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import flipboard.app.R;
import flipboard.app.StubServerApplication;
import flipboard.app.flipping.FlipTransitionViews;
import flipboard.app.flipping.FlipUtil;
import flipboard.flip.FlipView;
import flipboard.gui.Interstitial;
import flipboard.gui.ReportIssueView;
import flipboard.gui.RoadBlock;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.item.FlipmagDetailView;
import flipboard.gui.item.WebDetailView;
import flipboard.gui.section.Group;
import flipboard.gui.section.Grouper;
import flipboard.gui.section.SectionItemClickHandlingKt;
import flipboard.gui.section.SectionScreenTest;
import flipboard.gui.section.item.SectionViewHolder;
import flipboard.model.FeedItem;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 11, read an item: an item of a section opens in detail, the next one follows on a flip (a video plays from its picture), a partner's articles are metered, its image is saved from its menu and full screen from its magazine page; its toolbar's Feedback files an issue. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /**
     * The user's section is refreshed by force and returned once at least the given number of
     * items has loaded.
     */
    private static Section section(String remoteId, int items) throws InterruptedException {
        Section section = FlipboardManager.INSTANCE.getUser().getSection(remoteId);
        Section.refresh(section, true);
        waitFor(() -> section.items.size() >= items);
        return section;
    }

    /** Taps the item on its section page as the section screen does, with detail-to-detail flipping on. */
    private static DetailActivity open(Section section, FeedItem item) {
        FlipboardManager.getSharedPreferences().edit().putBoolean("detail_to_detail_on_phone", true).apply();
        // A plain FlipboardActivity acts as the screen the click starts the detail from.
        FlipboardActivity sectionScreen = Robolectric.buildActivity(FlipboardActivity.class).setup().get();
        List<Group> pages = new ArrayList<>();
        // Grouper takes the remaining items and returns a page with the items it used. Those items
        // are removed from a copy of the rest, and the loop ends when none are left. The copy
        // matters: on the first pass rest is section.items itself, which removeAll would otherwise
        // empty.
        for (List<FeedItem> rest = section.items; !rest.isEmpty(); ) {
            kotlin.Pair<Group, List<FeedItem>> page = Grouper.INSTANCE.getGroup(section, rest, pages, new ArrayList<>(), pages.size(), 1920, pages.isEmpty());
            pages.add(page.getFirst());
            rest = new ArrayList<>(rest);
            rest.removeAll(page.getSecond());
        }
        // The click gets the grouped pages with page index 0, and the intent it starts must be for
        // DetailActivity.
        SectionItemClickHandlingKt.handleItemClick(item, section, pages, 0, sectionScreen, false, null);
        Intent intent = shadowOf(sectionScreen).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    /**
     * Depth-first search that checks the root first and returns the first view of the type, or
     * null when there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The article page the shown web detail view loads, as the stand-in serves it. */
    private static String shownPage(View view) throws Exception {
        // The page is read by fetching the web view's last loaded URL again, because the shadow
        // web view only records the URL.
        String url = shadowOf(((WebDetailView) view).getWebView()).getLastLoadedUrl();
        assertNotNull(url);
        return new String(fetch(url), StandardCharsets.UTF_8);
    }

    private static byte[] fetch(String url) throws Exception {
        // try-with-resources closes the response after its whole body has been read into bytes.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().bytes();
        }
    }

    @Test
    public void anOpenedItemShowsItsTitleAndTextAndAFlipShowsTheNextItemAVideoWhosePicturePlaysIt() throws Exception {
        // The food section needs five items, so that the fourth one (index 3) has a next item to
        // flip to.
        Section section = section("flipboard/topic%2Ffood", 5);
        DetailActivity activity = open(section, section.items.get(3));
        FlipTransitionViews flipViews = find(activity.getWindow().getDecorView(), FlipTransitionViews.class);
        String page = shownPage(flipViews.getChildViewAt(flipViews.getCurrentViewIndex()));
        // Robolectric's WebView keeps no frame of its own: the room it was measured to is what it shows
        WebDetailView shown = (WebDetailView) flipViews.getChildViewAt(flipViews.getCurrentViewIndex());
        ShadowLooper.idleMainLooper();
        // The web view's measured height must be more than half the on-screen height of its detail
        // view, so the article gets real room.
        assertTrue(shown.getWebView().getMeasuredHeight() > onScreen(shown).getHeight() / 2);
        assertTrue(page, page.contains("Pickling without a recipe"));
        assertTrue(page, page.contains("turn extra vegetables into something that keeps"));

        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the pages around it are added after 300 ms
        waitFor(() -> flipViews.getNumberOfPages() > 1);
        // A flip to NEXT moves the current page. currentItem2 changes once the next item becomes
        // current, which is expected to be food-5.
        flipViews.onStartFlip(FlipUtil.Direction.NEXT);
        waitFor(() -> activity.currentItem2 != section.items.get(3));
        assertEquals("food-5", activity.currentItem2.getId());
        View video = flipViews.getChildViewAt(flipViews.getCurrentViewIndex());
        assertEquals("Folding dumplings, step by step", ((TextView) video.findViewById(R.id.title)).getText().toString());
        // (the flipped-to page is shown by the flip's GL renderer, which Robolectric doesn't run)
        video.findViewById(R.id.image).performClick();
        // A click on the video page's image starts VideoActivity.
        assertEquals(VideoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Checks that the screen opened the sign-in of the partner of the metered section, to subscribe or not. */
    private static void assertPartnerLogin(DetailActivity from, boolean subscribe) {
        // getNextStartedActivity consumes the start it returns, so two checks in a row see two
        // different starts.
        Intent login = shadowOf(from).getNextStartedActivity();
        assertEquals(ServiceLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("dailypress", login.getStringExtra("service"));
        assertEquals(subscribe, login.getBooleanExtra("subscribe", false));
    }

    @Test
    public void aPartnersArticlesAreFreeUpToItsDailyCountWhileItsSubscribeAndSignInAreOffered() throws Exception {
        // Three items of the metered partner section are loaded, so that the first, second and
        // third opens can be told apart.
        Section press = section("flipboard/feed%2Fdaily-press", 3);
        // after the first article, the next page tells what is left for the day: subscribe, sign in or close
        DetailActivity first = open(press, press.items.get(0));
        FlipTransitionViews flipViews = find(first.getWindow().getDecorView(), FlipTransitionViews.class);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        waitFor(() -> flipViews.getNumberOfPages() > 1);
        flipViews.onStartFlip(FlipUtil.Direction.NEXT);
        // The page after the first article is an Interstitial. Its link asks to subscribe,
        // skipLink signs in without subscribing, and close finishes the screen.
        Interstitial offer = (Interstitial) flipViews.getChildViewAt(flipViews.getCurrentViewIndex());
        offer.linkView.performClick();
        assertPartnerLogin(first, true);
        offer.findViewById(R.id.skipLink).performClick();
        assertPartnerLogin(first, false);
        offer.findViewById(R.id.close).performClick();
        assertTrue(first.isFinishing());

        // the second is free as well; the third meets the roadblock, which offers the same
        open(press, press.items.get(1));
        DetailActivity third = open(press, press.items.get(2));
        // The third detail shows a RoadBlock. Its header asks to subscribe, and already_subscribed
        // goes to sign-in only.
        RoadBlock roadBlock = find(third.getWindow().getDecorView(), RoadBlock.class);
        onScreen(roadBlock.findViewById(R.id.roadblock_header)).performClick();
        assertPartnerLogin(third, true);
        onScreen(roadBlock.findViewById(R.id.roadblock_already_subscribed)).performClick();
        assertPartnerLogin(third, false);
    }

    /** Answers the permission the app asks for as a phone does: granted only if the manifest declares it. */
    private static void answerPermission(FlipboardActivity activity) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the first requested permission is answered, with a single result in the array.
        String permission = request.requestedPermissions[0];
        boolean declared = Arrays.asList(activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(permission);
        if (declared) {
            // The grant is recorded in the shadow application as well as reported, so later checks
            // by the app also see it granted.
            shadowOf(activity.getApplication()).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {declared ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    static String toastText(FlipboardActivity activity) {
        // The text is read from the app's own toast view held by the activity.
        return ((TextView) activity.getToast().container.findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void anImageSavedFromAnItemsMenuAndFullScreenFromItsMagazinePageIsWrittenAndReportedSaved() throws Exception {
        Section section = section("flipboard/topic%2Ftechnology", 4);
        FeedItem item = section.items.get(2);
        // The image is fetched first, so the saved file can be compared with it byte for byte.
        byte[] image = fetch(item.getLargestUrl());
        FlipView flipView = SectionScreenTest.openSection(section.getRemoteId(), "topic");
        FlipboardActivity screen = (FlipboardActivity) flipView.getContext();
        String reported = screen.getString(R.string.save_image_succeeded);
        // Save image is picked from the item's menu on the section screen, which then asks for a
        // permission answered below.
        SocialTest.chooseFromItemMenu(screen, section, item, "Save image");
        answerPermission(screen);
        // ImageSave names the file after the last part of the image's url, in the downloads folder
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File saved = new File(downloads, "tech-3.png");
        waitFor(() -> reported.equals(toastText(screen)));
        assertEquals(reported, toastText(screen));
        // Equal bytes show that the file holds the image exactly as it was served.
        assertArrayEquals(image, Files.readAllBytes(saved.toPath()));

        // the item with a magazine page opens in it; a tap on its image (the page's script asks for it as below,
        // which Robolectric's web view doesn't run) shows it full screen, whose download button saves it
        SectionScreenTest.flipTo(flipView, v -> v instanceof SectionViewHolder && ((SectionViewHolder) v).getItem() != null
                && "tech-5".equals(((SectionViewHolder) v).getItem().getId())).performClick();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        WebView webView = find(find(detail.getWindow().getDecorView(), FlipmagDetailView.class), WebView.class);
        String page = new String(fetch(shadowOf(webView).getLastLoadedUrl()), StandardCharsets.UTF_8);
        Matcher img = Pattern.compile("<img [^>]*src=\"([^\"]+)\"").matcher(page);
        assertTrue(page, img.find() && page.contains("flipmag://showImage?url="));
        // The override hook gets a flipmag showImage URL with the encoded image URL and a JSON
        // rectangle, as the page's script would send it. The detail then starts
        // ImagePopupActivity.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "flipmag://showImage?url=" + Uri.encode(img.group(1))
                + "&clientRect=" + Uri.encode("{\"left\":0,\"top\":120,\"width\":320,\"height\":200}"));
        Intent full = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImagePopupActivity.class.getName(), full.getComponent().getClassName());
        ImagePopupActivity popup = Robolectric.buildActivity(ImagePopupActivity.class, full).setup().get();
        popup.findViewById(R.id.download).performClick();
        waitFor(() -> reported.equals(toastText(popup)));
        assertEquals(reported, toastText(popup));
        // The popup's download must write the very bytes of the image the page showed.
        assertArrayEquals(fetch(img.group(1)), Files.readAllBytes(new File(downloads, "tech-5.png").toPath()));
    }

    @Test
    public void theDetailToolbarLikesTheItemAndOpensItsComments() throws Exception {
        // A newly created account is signed in, so the toolbar's like is made by that user.
        FlipboardManager.INSTANCE.onLoggedIn(FlapClient.getClient()
                .connect("detail.reader@example.org", "Detail Reader", "s3cret", null, "android", null).toBlocking().single());
        Section section = section("flipboard/topic%2Ftechnology", 4);
        FeedItem item = section.items.get(1);
        DetailActivity activity = open(section, item);
        FlipTransitionViews flipViews = find(activity.getWindow().getDecorView(), FlipTransitionViews.class);
        ShadowLooper.idleMainLooper();
        FLToolbar toolbar = onScreen(((WebDetailView) flipViews.getChildViewAt(flipViews.getCurrentViewIndex())).toolbar);
        // The menu action runs as a tap would. The like is checked through the comments the server
        // has under the item's social activity id, where the first entry's likeCount must reach 1.
        toolbar.getMenu().performIdentifierAction(R.id.menu_like, 0);
        String likedId = item.getFlipboardSocialActivityId(); // the id the toolbar likes the item by
        waitFor(() -> FlapClient.getNetwork().getComments(likedId).toBlocking().single().items.get(0).likeCount == 1);
        assertEquals(1, FlapClient.getNetwork().getComments(likedId).toBlocking().single().items.get(0).likeCount);
        // The comment action starts CommentsActivity.
        toolbar.getMenu().performIdentifierAction(R.id.menu_comment, 0);
        assertEquals(CommentsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The key the issue-filed dialog shows, once it is closed. */
    private static String filedIssue(DetailActivity activity) throws InterruptedException {
        // The issue-filed dialog is found by its tag, and its title holds the key. The dialog is
        // dismissed and the looper idled, so the next report starts with it closed.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("issue_filed") != null);
        FLAlertDialogFragment filed = (FLAlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("issue_filed");
        String key = ((MaterialDialog) filed.getDialog()).getTitleView().getText().toString();
        filed.dismiss();
        ShadowLooper.idleMainLooper();
        return key;
    }

    @Test
    public void feedbackFromTheDetailToolbarFilesAnIssueWithTheSuggestedReporterAndTheNextOneAddsToIt() throws Exception {
        // The account is only created, not signed in, so the reporter field has a known user to
        // suggest.
        FlapClient.getClient().connect("ada.lovelace@example.org", "Ada Lovelace", "s3cret", null, "android", null).toBlocking().single();
        Section section = section("flipboard/topic%2Ftechnology", 4);
        DetailActivity activity = open(section, section.items.get(0));
        FlipTransitionViews flipViews = find(activity.getWindow().getDecorView(), FlipTransitionViews.class);
        ShadowLooper.idleMainLooper();
        FLToolbar toolbar = onScreen(((WebDetailView) flipViews.getChildViewAt(flipViews.getCurrentViewIndex())).toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_feedback, 0);
        ShadowLooper.idleMainLooper();
        MaterialDialog report = (MaterialDialog) ShadowDialog.getLatestDialog();
        ReportIssueView form = (ReportIssueView) report.getCustomView();
        // Typing part of a name opens the reporter field's suggestions. Picking the first one
        // completes the field with the account's email.
        onScreen(form.reporter).setText("lovelace");
        waitFor(form.reporter::isPopupShowing);
        assertEquals("ada.lovelace@example.org", form.reporter.getAdapter().getItem(0));
        form.reporter.setListSelection(0);
        form.reporter.performCompletion();
        onScreen(form.summary).setText("The article's title is cut short");
        // The positive button files the issue. It is then looked up by key in the tracker of
        // StubServerApplication's server.
        report.getActionButton(DialogAction.POSITIVE).performClick();
        String key = filedIssue(activity);
        JsonObject issue = StubServerApplication.server.tracker.issue(key);
        assertEquals("The article's title is cut short", issue.get("summary").getAsString());
        assertEquals("ada.lovelace@example.org", issue.getAsJsonObject("reporter").get("name").getAsString());

        toolbar.getMenu().performIdentifierAction(R.id.menu_feedback, 0);
        SocialTest.pressPositive(activity, "report_issue"); // add to the issue filed before
        // A second report added to the same issue shows the same key, and the issue now has one
        // comment starting "More on this issue".
        assertEquals(key, filedIssue(activity));
        assertEquals(1, issue.getAsJsonArray("comments").size());
        assertTrue(issue.getAsJsonArray("comments").get(0).getAsString().startsWith("More on this issue"));
    }
}
