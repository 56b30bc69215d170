/*
 * Robolectric tests of social actions that drive the app's screens and then read the outcome back
 * from the server through FlapClient network calls or the stub server's own accessors. Two sign-in
 * helpers set up the user: one creates an account through AccountHelper and follows the science
 * topic, and the other goes through the first-launch cover and home. Both store the user in the
 * FlipboardManager.INSTANCE singleton, which every later helper and assertion reads, so a test
 * must sign in before it opens any screen. The helpers findText and pressPositive are public and
 * are also called from CreateMagazineTest.
 */
package flipboard.activities;

import static flipboard.activities.FirstLaunchTest.waitFor;
import static flipboard.gui.board.HomeTest.find;
import static flipboard.gui.board.HomeTest.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.flipboard.bottomsheet.commons.IntentPickerSheetView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import flipboard.app.R;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.section.ItemActionOverflowMenu;
import flipboard.gui.section.SectionScreenTest;
import flipboard.app.StubServerApplication;
import flipboard.flip.FlipView;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.model.UserInfo;
import flipboard.model.UserState;
import flipboard.service.Flap;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.util.AccountHelper;
import flipboard.util.ActivityUtil;
import flipboard.util.SocialHelper;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 8, social: like (from the comments screen and from a card), comment and open the commenter's profile, mute a
 * source and block a user, each sent to the stand-in and read back from it; share and mute from an item's menu; a new
 * user connects Pocket in settings and saves an item to it from the item's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    /** Signs up a new Flipboard account as the app's user and returns one item of a section it follows. */
    private static FeedItem signInAndFindItem(String name) throws InterruptedException {
        // Both callbacks are empty, so the outcome is never reported here; the helper instead
        // polls until the user has a "flipboard" account.
        AccountHelper.createAccountWithEmail(name + "@example.org", "s3cret", name, null, new AccountHelper.LoginResultListener() {
            @Override public void onSignInResult(AccountHelper.SignInMethod method, boolean isReturningUser, AccountHelper.UserCredential credential) { }
            @Override public void onLoginFailed(String failureMessage) { }
        });
        waitFor(() -> FlipboardManager.INSTANCE.getUser().getAccountForService("flipboard") != null);
        User user = FlipboardManager.INSTANCE.getUser();
        assertNotNull(user.getAccountForService("flipboard"));
        // The section is added to the user and then read back by id, so the refresh and the
        // returned item come from the instance the user holds.
        user.addSection(new Section("flipboard/topic%2Fscience", null, "Science", "flipboard", null, false), false, false, null);
        Section section = user.getSectionById("flipboard/topic%2Fscience");
        Section.refreshSection(section, false);
        waitFor(section::hasItems);
        return section.items.get(0);
    }

    /**
     * Each call is a new blocking request, so a waitFor that polls it sees server-side changes.
     * Only the first commentary entry is read, which is the one for the single social id asked
     * for.
     */
    private static CommentaryResult.Item fromServer(FeedItem item) {
        return FlapClient.getNetwork().getComments(item.getSocialId()).toBlocking().single().items.get(0);
    }

    /**
     * Depth-first, pre-order search that returns the first TextView whose text matches the whole
     * string, or null if none does. contentEquals compares characters, so styled text also
     * matches. For a group holding a Button "Share" and then a layout wrapping a TextView "Mute",
     * a search for "Mute" skips the button (a TextView whose text differs) and returns the inner
     * TextView.
     */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The screen of the section, on which an item's menu opens. */
    private static FlipboardActivity sectionScreen(Section section) {
        // openSection yields a FlipView, and its context is the activity hosting it.
        return (FlipboardActivity) SectionScreenTest.openSection(section.getRemoteId(), "topic").getContext();
    }

    /** Opens the item's menu as its action bar's more button does and taps the action: the menu goes away. */
    static void chooseFromItemMenu(FlipboardActivity activity, Section section, FeedItem item, String action) {
        // The overflow menu is built and shown directly, without a tap on the card's more button.
        new ItemActionOverflowMenu(activity, section, item, "layout_overflow").showOverflowMenu("layout");
        // The menu is taken to be the most recently shown dialog, so no other dialog may open
        // between showing the menu and this call.
        Dialog menu = ShadowDialog.getLatestDialog();
        View row = findText(menu.getWindow().getDecorView(), action);
        // The matched label is often a child of the clickable row, so the loop climbs parents
        // until it reaches a view with a click listener.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        assertFalse(menu.isShowing());
    }

    /** Starts an activity that the one before asked for, checking it is the one expected. */
    private static <T extends Activity> T follow(Intent intent, Class<T> type) {
        // Compares the component's class name before the activity is built, so a redirect to a
        // different screen fails here with a clear mismatch.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the new activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The user state the stand-in keeps for the user once it passes the check, as the app's state request reads it. */
    private static UserState storedState(User user, Predicate<UserState> wanted) throws InterruptedException {
        AtomicReference<UserState> stored = new AtomicReference<>();
        AtomicBoolean asking = new AtomicBoolean(); // one request at a time, not to hold up the app's own
        BooleanSupplier kept = () -> {
            // getAndSet returns the previous value, so a new request goes out only when none is
            // outstanding. Both callbacks clear the flag, so the next poll may ask again.
            if (!asking.getAndSet(true)) {
                FlipboardManager.INSTANCE.getFlapClient().new UserStateRequest(user).getState(-1, new Flap.TypedResultObserver<UserState>() {
                    @Override public void notifySuccess(UserState state) { stored.set(state); asking.set(false); }
                    @Override public void notifyFailure(String message) { asking.set(false); }
                });
            }
            // The check runs on the last state received, which can be one poll behind while a
            // request is in flight.
            return stored.get() != null && wanted.test(stored.get());
        };
        waitFor(kept);
        waitFor(kept); // the app sends its state 5 s after a change
        // If neither wait saw the check pass, this fails on whatever state came back last.
        assertTrue(wanted.test(stored.get()));
        return stored.get();
    }

    /**
     * A new user signs up on the cover, which builds the user's sections and starts home. The sections go up to the
     * server 5 s later; the next start's home fetches the user's state. Returns an item of the technology section.
     */
    private static FeedItem signUpAtHome(String name) throws Exception {
        FirstLaunchCoverActivity cover = AccountTest.startOnCover();
        AccountLoginActivity signUp = AccountTest.signUp(cover, name + "@example.org", name, name.toLowerCase());
        // Hands the sign-up screen's result back to the cover as the answer to its
        // AccountLoginActivity request, which is what lets the cover finish and start home.
        shadowOf(cover).receiveResult(new Intent(cover, AccountLoginActivity.class), Activity.RESULT_OK, shadowOf(signUp).getResultIntent());
        waitFor(cover::isFinishing);
        follow(shadowOf(cover).getNextStartedActivity(), HomeCarouselActivity.class);
        User user = FlipboardManager.INSTANCE.getUser();
        // Waits until the server holds a non-empty state, so the home started next has something
        // to fetch.
        storedState(user, state -> !state.empty());
        // A fresh LaunchActivity must route the signed-in user straight to home. Building that
        // home starts the state fetch awaited below.
        follow(shadowOf(Robolectric.buildActivity(LaunchActivity.class).setup().get()).getNextStartedActivity(), HomeCarouselActivity.class);
        waitFor(user::hasUserState);
        assertTrue(user.hasUserState());
        // The technology section comes from the sections built at sign-up, not from an addSection
        // call.
        Section section = user.getSectionById("flipboard/topic%2Ftechnology");
        waitFor(section::hasItems);
        return section.items.get(0);
    }

    /**
     * Waits for the dialog fragment by tag, then clicks its positive button. The casts assume a
     * support DialogFragment whose dialog is a MaterialDialog.
     */
    public static void pressPositive(FlipboardActivity activity, String tag) throws InterruptedException {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((MaterialDialog) ((android.support.v4.app.DialogFragment) dialog).getDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void anItemIsLikedAndUnlikedAndAPostedCommentIsListedAndOpensItsAuthorButAnEmptyOneIsNot() throws Exception {
        FeedItem item = signInAndFindItem("Liker");
        Section section = FlipboardManager.INSTANCE.getUser().getSectionById("flipboard/topic%2Fscience");
        // The comments screen is opened directly from its intent factory, without going through a
        // section screen.
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class,
                CommentsActivity.createIntent(RuntimeEnvironment.getApplication(), section, item, "test")).setup().get();
        View root = activity.getWindow().getDecorView();
        // The like toggle appears only once the screen has loaded, so it is awaited before it is
        // clicked.
        waitFor(() -> root.findViewById(R.id.likeToggle) != null);

        root.findViewById(R.id.likeToggle).performClick();
        waitFor(() -> fromServer(item).likeCount == 1);
        assertEquals(1, fromServer(item).likeCount);
        // The like is checked both on the server and on the local item object.
        assertTrue(item.isLiked());
        root.findViewById(R.id.likeToggle).performClick();
        waitFor(() -> fromServer(item).likeCount == 0);
        assertEquals(0, fromServer(item).likeCount);

        // Text in the input is what makes the send button visible.
        activity.commentInput.setText("A fine read");
        waitFor(() -> activity.fab.getVisibility() == View.VISIBLE);
        activity.fab.performClick();
        // The comment appears in the list only after it has gone to the server and come back.
        waitFor(() -> findText(root, "A fine read") != null);
        assertNotNull(findText(root, "A fine read"));
        assertEquals(1, fromServer(item).commentCount);
        // the commenter's name opens the commenter's profile
        root.findViewById(R.id.comment_username).performClick();
        // The expected id is "flipboard/user%2F" followed by the user's uid, with the slash
        // URL-encoded as in the topic ids. For a uid of 42 this gives "flipboard/user%2F42".
        assertEquals("flipboard/user%2F" + FlipboardManager.INSTANCE.getUser().uid,
                shadowOf(activity).getNextStartedActivity().getStringExtra(ActivityUtil.EXTRA_SECTION_ID));

        // the input is cleared: the send button is hidden, and an empty comment sends nothing
        waitFor(() -> activity.fab.getVisibility() != View.VISIBLE);
        assertEquals("", activity.commentInput.getText().toString());
        assertFalse(activity.fab.getVisibility() == View.VISIBLE);
        // The click lands on a hidden button, and the unchanged count below shows that nothing was
        // sent.
        activity.fab.performClick();
        waitFor(() -> false); // time for a send to reach the server
        assertEquals(1, fromServer(item).commentCount);
    }

    @Test
    public void sharingAnItemFromItsMenuShowsTheSheetThatFlipsItsLink() throws Exception {
        FeedItem item = signInAndFindItem("Sharer");
        Section section = FlipboardManager.INSTANCE.getUser().getSectionById("flipboard/topic%2Fscience");
        FlipboardActivity screen = sectionScreen(section);
        // The label must match a menu row exactly, because findText compares the whole text.
        chooseFromItemMenu(screen, section, item, "Share socially");
        waitFor(() -> screen.bottomSheetLayout.isSheetShowing());
        assertTrue(screen.bottomSheetLayout.isSheetShowing());
        // The sheet that opens holds the magazine grid used for flipping the item.
        assertNotNull(screen.bottomSheetLayout.getSheetView().findViewById(R.id.magazineGridRecyclerView));

        // without Messenger, "Share to messenger" offers the phone's apps that take a link; the one picked is sent the item's link
        ResolveInfo chat = new ResolveInfo();
        // A fake chat app, registered below, so that a query for plain-text sends finds exactly
        // one app.
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "org.example.chat";
        chat.activityInfo.name = "org.example.chat.ShareActivity";
        chat.activityInfo.applicationInfo = new ApplicationInfo();
        chat.nonLocalizedLabel = "Chat";
        // The registration matches only a query with ACTION_SEND and type "text/plain". A query
        // with another type would not find the app.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
        chooseFromItemMenu(screen, section, item, "Share to messenger");
        waitFor(() -> screen.bottomSheetLayout.getSheetView() instanceof IntentPickerSheetView);
        // find comes from HomeTest. It locates the picker's grid of apps inside the sheet.
        GridView apps = (GridView) find(screen.bottomSheetLayout.getSheetView(), v -> v instanceof GridView);
        // Position 0 is taken to be the Chat entry registered above.
        apps.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.chat", sent.getComponent().getPackageName());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // lastIndexOf gives the last newline, and +1 starts just after it. For "Title⏎short" this
        // yields "short". With no newline, lastIndexOf returns -1, so the whole text is kept.
        String link = text.substring(text.lastIndexOf('\n') + 1); // the item's link, as the server shortened it
        // The server expands the short link back, and the result must equal the item's source URL.
        assertEquals(item.getSourceURL(), FlapClient.getNetwork().lengthenURL(link).toBlocking().single().result.url);
    }

    @Test
    public void aLikeOnACardStaysAndCountsInTheAppAndOnTheServerAndAnUnlikeTakesItBack() throws Exception {
        signInAndFindItem("CardLiker");
        // flipTo is given a class here and pages until a view of that type is on screen, returning
        // it.
        ItemActionBar card = SectionScreenTest.flipTo(SectionScreenTest.openSection("flipboard/topic%2Fscience", "topic"), ItemActionBar.class);
        FeedItem item = card.getItemForLikes();

        card.getLikeButton().performClick();
        waitFor(() -> fromServer(item).likeCount == 1);
        waitFor(() -> !item.isLiked()); // an answer the app refuses takes the like back
        // The wait above is expected to run out without its condition holding. This assertion then
        // confirms the like was kept.
        assertTrue(item.isLiked());
        // The item's local commentary count is updated together with its liked flag.
        assertEquals(1, item.getCommentary().likeCount);
        assertEquals(1, fromServer(item).likeCount);

        card.getLikeButton().performClick();
        waitFor(() -> fromServer(item).likeCount == 0);
        assertFalse(item.isLiked());
        assertEquals(0, item.getCommentary().likeCount);
    }

    @Test
    public void aMutedSourceLeavesTheFeedAndABlockedUserIsListedAndUnblocked() throws Exception {
        // A second account made straight on the server before the app's user signs up. Its userid
        // is used later to post a comment as that person.
        UserInfo other = FlapClient.getClient().connect("blocked@example.org", "Blocked Person", "s3cret", null, "android", null)
                .toBlocking().single();
        FeedItem item = signUpAtHome("Muter");
        Section section = FlipboardManager.INSTANCE.getUser().getSectionById("flipboard/topic%2Ftechnology");
        User user = FlipboardManager.INSTANCE.getUser();
        FlipboardActivity screen = sectionScreen(section);
        chooseFromItemMenu(screen, section, item, "Mute");
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("mute_source") != null);
        FLAlertDialogFragment ask = (FLAlertDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("mute_source");
        // The message doubles as the assertion's failure text, so a mismatch shows the dialog's
        // actual wording.
        assertTrue(ask.message, ask.message.contains(item.getSourceDomain()));
        pressPositive(screen, "mute_source");
        for (FeedItem i : section.items) {
            // Each item's id is the failure message, which names the first item not counted as
            // muted.
            assertTrue(i.getId(), Section.isMuted(i));
        }
        // the muted source is in the user state the server keeps, sent 5 s after the change
        storedState(user, state -> state.state.data.mutedSourceDomains.contains(item.getSourceDomain()));
        // The mute list is built from the user's state, which the storedState call confirmed was
        // sent.
        MuteActivity listed = Robolectric.buildActivity(MuteActivity.class).setup().get();
        waitFor(() -> findText(listed.getWindow().getDecorView(), item.getSourceDomain()) != null);
        assertNotNull(findText(listed.getWindow().getDecorView(), item.getSourceDomain()));

        // the other person comments on an item; its options, a tap on the comment's link, offer blocking its author
        FeedItem commented = section.items.get(1);
        // Posts the comment as the other person with a raw HTTP call to the stub server: oid
        // carries the item's social id and text carries the comment.
        Request comment = new Request.Builder().url(StubServerApplication.server.baseUrl() + "v1/social/reply/" + other.userid)
                .post(new FormBody.Builder().add("oid", commented.getSocialId()).add("text", "Not for me").build()).build();
        // The response is closed at once. Only the side effect on the server matters.
        new OkHttpClient().newCall(comment).execute().close();
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class,
                CommentsActivity.createIntent(RuntimeEnvironment.getApplication(), section, commented, "test")).setup().get();
        waitFor(() -> findText(comments.getWindow().getDecorView(), "Not for me") != null);
        // The comment text's parent is the row that also holds the comment's action links.
        View row = (View) findText(comments.getWindow().getDecorView(), "Not for me").getParent();
        Spanned links = (Spanned) ((TextView) row.findViewById(R.id.comment_actions)).getText();
        ClickableSpan[] spans = links.getSpans(0, links.length(), ClickableSpan.class);
        // The last clickable span in the actions text is taken to be the one that opens the
        // comment's options.
        spans[spans.length - 1].onClick(row);
        waitFor(() -> comments.getSupportFragmentManager().findFragmentByTag("comment_options") != null);
        MaterialDialog options = (MaterialDialog) ((android.support.v4.app.DialogFragment) comments.getSupportFragmentManager()
                .findFragmentByTag("comment_options")).getDialog();
        // The block entry is found by its formatted label, which includes the other person's
        // display name.
        int block = options.getItems().indexOf(comments.getString(R.string.block_user_with_name, "Blocked Person"));
        // A RecyclerView creates view holders only after measure and layout. Measuring with 0
        // (unspecified) and laying out at 1000 by 5000 makes every option row exist, so the holder
        // lookup below finds the block row.
        options.getRecyclerView().measure(0, 0);
        options.getRecyclerView().layout(0, 0, 1000, 5000);
        options.getRecyclerView().findViewHolderForAdapterPosition(block).itemView.performClick();
        // The server's block list for the "flipboard" service must gain an entry before the
        // blocked-users screen is opened.
        waitFor(() -> !FlapClient.getNetwork().blocks("flipboard").toBlocking().single().items.isEmpty());

        ManageBlockedUsersActivity blocked = Robolectric.buildActivity(ManageBlockedUsersActivity.class).setup().get();
        ListView list = (ListView) blocked.findViewById(R.id.list);
        // The list fills asynchronously, and exactly one blocked user is expected.
        waitFor(() -> list.getCount() == 1);
        assertEquals("Blocked Person", blocked.adapter.getLink(0).title);
        // The row is selected first, then "unblock all" is triggered from the toolbar menu, which
        // finishes the screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        blocked.toolbar.getMenu().performIdentifierAction(R.id.menu_unblock_all_users, 0);
        waitFor(blocked::isFinishing);
        assertTrue(blocked.isFinishing());
        // After the screen finishes, the server's block list is empty again.
        assertTrue(FlapClient.getNetwork().blocks("flipboard").toBlocking().single().items.isEmpty());
    }

    @Test
    public void pocketConnectedInSettingsWithItsPasswordIsOfferedInAnItemsMenuAndTakesTheItem() throws Exception {
        FeedItem item = signUpAtHome("Saver");
        Section section = FlipboardManager.INSTANCE.getUser().getSectionById("flipboard/topic%2Ftechnology");
        User user = FlipboardManager.INSTANCE.getUser();

        // SettingsTest opens the first settings section, and the click on the read-later
        // preference starts ReadLaterActivity.
        FLPreferenceFragment settings = SettingsTest.openSection(0);
        SettingsTest.clickPreference(settings, "pref_read_later");
        ReadLaterActivity readLater = Robolectric.buildActivity(ReadLaterActivity.class,
                shadowOf(settings.getActivity()).getNextStartedActivity()).setup().get();
        ListView services = (ListView) readLater.findViewById(R.id.edit_list);
        // Pocket is expected as the first row of the read-later services.
        assertEquals("Pocket", ((TextView) services.getChildAt(0).findViewById(R.id.read_later_row_name)).getText().toString());
        services.performItemClick(services.getChildAt(0), 0, 0);
        // The intent is kept so the same request can be answered later with receiveResult.
        Intent signIn = shadowOf(readLater).getNextStartedActivityForResult().intent;
        ServiceLoginActivity pocket = Robolectric.buildActivity(ServiceLoginActivity.class, signIn).setup().get();
        ((TextView) pocket.findViewById(R.id.username)).setText("reader@example.org");
        ((TextView) pocket.findViewById(R.id.password)).setText("guess!!");
        // onScreen comes from HomeTest. This first attempt uses a wrong password.
        onScreen(pocket.findViewById(R.id.submit_btn)).performClick();
        // The failure shows up only as a toast, so the test polls its text.
        waitFor(() -> pocket.getString(R.string.auth_error).equals(DetailActivityTest.toastText(pocket)));
        assertEquals(pocket.getString(R.string.auth_error), DetailActivityTest.toastText(pocket));
        // The failed sign-in must store no "readitlater" account.
        assertNull(user.getAccountForService("readitlater"));

        ((TextView) pocket.findViewById(R.id.password)).setText("pocket-pass");
        pocket.findViewById(R.id.submit_btn).performClick();
        waitFor(pocket::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pocket).getResultCode());
        // Robolectric does not route the login screen's result to the read-later screen, so the
        // test delivers it with null data.
        shadowOf(readLater).receiveResult(signIn, Activity.RESULT_OK, null);
        // Runs the work posted to the main looper, so the row shows the signed-in name before it
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals("reader@example.org", ((TextView) services.getChildAt(0).findViewById(R.id.username)).getText().toString());

        FlipboardActivity screen = sectionScreen(section);
        chooseFromItemMenu(screen, section, item, "Save to Pocket");
        // Polls the stub server's saved-for-later list for this user until the save arrives.
        waitFor(() -> !StubServerApplication.server.savedForLater(user.uid).isEmpty());
        // The first saved entry's "url" field must be the item's source URL.
        assertEquals(item.getSourceURL(), StubServerApplication.server.savedForLater(user.uid).get(0).get("url").getAsString());
    }

    @Test
    public void theFlipButtonOfACardOpensTheFlipIntoSheet() throws Exception {
        signInAndFindItem("Flipper");
        FlipView flipView = SectionScreenTest.openSection("flipboard/topic%2Fscience", "topic");
        FlipboardActivity activity = (FlipboardActivity) flipView.getContext();
        // Only an action bar whose flip button is visible qualifies, so flipTo stops on a page
        // where the button can be tapped.
        Predicate<View> flipButton = v -> v instanceof ItemActionBar && ((ItemActionBar) v).getFlipButton().isShown();
        ((ItemActionBar) SectionScreenTest.flipTo(flipView, flipButton)).getFlipButton().performClick();
        waitFor(activity.bottomSheetLayout::isSheetShowing);
        assertTrue(activity.bottomSheetLayout.isSheetShowing());
    }
}
