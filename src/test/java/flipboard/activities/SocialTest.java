package flipboard.activities;

import static flipboard.activities.FirstLaunchTest.waitFor;
import static flipboard.gui.board.HomeTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import flipboard.app.R;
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

/**
 * Job 8, social: like (from the comments screen and from a card), comment and open the commenter's profile, mute a
 * source and block a user, each sent to the stand-in and read back from it; share and mute from an item's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    /** Signs up a new Flipboard account as the app's user and returns one item of a section it follows. */
    private static FeedItem signInAndFindItem(String name) throws InterruptedException {
        AccountHelper.createAccountWithEmail(name + "@example.org", "s3cret", name, null, new AccountHelper.LoginResultListener() {
            @Override public void onSignInResult(AccountHelper.SignInMethod method, boolean isReturningUser, AccountHelper.UserCredential credential) { }
            @Override public void onLoginFailed(String failureMessage) { }
        });
        waitFor(() -> FlipboardManager.INSTANCE.getUser().getAccountForService("flipboard") != null);
        User user = FlipboardManager.INSTANCE.getUser();
        assertNotNull(user.getAccountForService("flipboard"));
        user.addSection(new Section("flipboard/topic%2Fscience", null, "Science", "flipboard", null, false), false, false, null);
        Section section = user.getSectionById("flipboard/topic%2Fscience");
        Section.refreshSection(section, false);
        waitFor(section::hasItems);
        return section.items.get(0);
    }

    private static CommentaryResult.Item fromServer(FeedItem item) {
        return FlapClient.getNetwork().getComments(item.getSocialId()).toBlocking().single().items.get(0);
    }

    private static View findText(View view, String text) {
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
        return (FlipboardActivity) SectionScreenTest.openSection(section.getRemoteId(), "topic").getContext();
    }

    /** Opens the item's menu as its action bar's more button does and taps the action: the menu goes away. */
    static void chooseFromItemMenu(FlipboardActivity activity, Section section, FeedItem item, String action) {
        new ItemActionOverflowMenu(activity, section, item, "layout_overflow").showOverflowMenu("layout");
        Dialog menu = ShadowDialog.getLatestDialog();
        View row = findText(menu.getWindow().getDecorView(), action);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        assertFalse(menu.isShowing());
    }

    public static void pressPositive(FlipboardActivity activity, String tag) throws InterruptedException {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((MaterialDialog) ((android.support.v4.app.DialogFragment) dialog).getDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void anItemIsLikedAndUnlikedAndAPostedCommentIsListedAndOpensItsAuthorButAnEmptyOneIsNot() throws Exception {
        FeedItem item = signInAndFindItem("Liker");
        Section section = FlipboardManager.INSTANCE.getUser().getSectionById("flipboard/topic%2Fscience");
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class,
                CommentsActivity.createIntent(RuntimeEnvironment.getApplication(), section, item, "test")).setup().get();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> root.findViewById(R.id.likeToggle) != null);

        root.findViewById(R.id.likeToggle).performClick();
        waitFor(() -> fromServer(item).likeCount == 1);
        assertEquals(1, fromServer(item).likeCount);
        assertTrue(item.isLiked());
        root.findViewById(R.id.likeToggle).performClick();
        waitFor(() -> fromServer(item).likeCount == 0);
        assertEquals(0, fromServer(item).likeCount);

        activity.commentInput.setText("A fine read");
        waitFor(() -> activity.fab.getVisibility() == View.VISIBLE);
        activity.fab.performClick();
        waitFor(() -> findText(root, "A fine read") != null);
        assertNotNull(findText(root, "A fine read"));
        assertEquals(1, fromServer(item).commentCount);
        // the commenter's name opens the commenter's profile
        root.findViewById(R.id.comment_username).performClick();
        assertEquals("flipboard/user%2F" + FlipboardManager.INSTANCE.getUser().uid,
                shadowOf(activity).getNextStartedActivity().getStringExtra(ActivityUtil.EXTRA_SECTION_ID));

        // the input is cleared: the send button is hidden, and an empty comment sends nothing
        waitFor(() -> activity.fab.getVisibility() != View.VISIBLE);
        assertEquals("", activity.commentInput.getText().toString());
        assertFalse(activity.fab.getVisibility() == View.VISIBLE);
        activity.fab.performClick();
        waitFor(() -> false); // time for a send to reach the server
        assertEquals(1, fromServer(item).commentCount);
    }

    @Test
    public void sharingAnItemFromItsMenuShowsTheSheetThatFlipsItsLink() throws Exception {
        FeedItem item = signInAndFindItem("Sharer");
        Section section = FlipboardManager.INSTANCE.getUser().getSectionById("flipboard/topic%2Fscience");
        FlipboardActivity screen = sectionScreen(section);
        chooseFromItemMenu(screen, section, item, "Share socially");
        waitFor(() -> screen.bottomSheetLayout.isSheetShowing());
        assertTrue(screen.bottomSheetLayout.isSheetShowing());
        assertNotNull(screen.bottomSheetLayout.getSheetView().findViewById(R.id.magazineGridRecyclerView));

        // without Messenger, "Share to messenger" offers the phone's apps that take a link; the one picked is sent the item's link
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "org.example.chat";
        chat.activityInfo.name = "org.example.chat.ShareActivity";
        chat.activityInfo.applicationInfo = new ApplicationInfo();
        chat.nonLocalizedLabel = "Chat";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
        chooseFromItemMenu(screen, section, item, "Share to messenger");
        waitFor(() -> screen.bottomSheetLayout.getSheetView() instanceof IntentPickerSheetView);
        GridView apps = (GridView) find(screen.bottomSheetLayout.getSheetView(), v -> v instanceof GridView);
        apps.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.chat", sent.getComponent().getPackageName());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        String link = text.substring(text.lastIndexOf('\n') + 1); // the item's link, as the server shortened it
        assertEquals(item.getSourceURL(), FlapClient.getNetwork().lengthenURL(link).toBlocking().single().result.url);
    }

    @Test
    public void aLikeOnACardStaysAndCountsInTheAppAndOnTheServerAndAnUnlikeTakesItBack() throws Exception {
        signInAndFindItem("CardLiker");
        ItemActionBar card = SectionScreenTest.flipTo(SectionScreenTest.openSection("flipboard/topic%2Fscience", "topic"), ItemActionBar.class);
        FeedItem item = card.getItemForLikes();

        card.getLikeButton().performClick();
        waitFor(() -> fromServer(item).likeCount == 1);
        waitFor(() -> !item.isLiked()); // an answer the app refuses takes the like back
        assertTrue(item.isLiked());
        assertEquals(1, item.getCommentary().likeCount);
        assertEquals(1, fromServer(item).likeCount);

        card.getLikeButton().performClick();
        waitFor(() -> fromServer(item).likeCount == 0);
        assertFalse(item.isLiked());
        assertEquals(0, item.getCommentary().likeCount);
    }

    @Test
    public void aMutedSourceLeavesTheFeedAndABlockedUserIsListedAndUnblocked() throws Exception {
        UserInfo other = FlapClient.getClient().connect("blocked@example.org", "Blocked Person", "s3cret", null, "android", null)
                .toBlocking().single();
        FeedItem item = signInAndFindItem("Muter");
        Section section = FlipboardManager.INSTANCE.getUser().getSectionById("flipboard/topic%2Fscience");

        // the user's sections go up to the server and its state comes back down, as the app syncs them
        User user = FlipboardManager.INSTANCE.getUser();
        user.scheduleSync();
        waitFor(() -> {
            if (user.userState == null) {
                user.sync();
            }
            return user.userState != null;
        });
        FlipboardActivity screen = sectionScreen(section);
        chooseFromItemMenu(screen, section, item, "Mute");
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("mute_source") != null);
        FLAlertDialogFragment ask = (FLAlertDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("mute_source");
        assertTrue(ask.message, ask.message.contains(item.getSourceDomain()));
        pressPositive(screen, "mute_source");
        for (FeedItem i : section.items) {
            assertTrue(i.getId(), Section.isMuted(i));
        }
        // the muted source is in the user state the server keeps (sent now rather than after the sync delay)
        user.scheduleSync();
        AtomicReference<UserState> stored = new AtomicReference<>();
        waitFor(() -> {
            FlipboardManager.INSTANCE.getFlapClient().new UserStateRequest(user).getState(-1, new Flap.TypedResultObserver<UserState>() {
                @Override public void notifySuccess(UserState state) { stored.set(state); }
                @Override public void notifyFailure(String message) { }
            });
            return stored.get() != null && stored.get().state.data.mutedSourceDomains.contains(item.getSourceDomain());
        });
        assertTrue(stored.get().state.data.mutedSourceDomains.contains(item.getSourceDomain()));
        MuteActivity listed = Robolectric.buildActivity(MuteActivity.class).setup().get();
        waitFor(() -> findText(listed.getWindow().getDecorView(), item.getSourceDomain()) != null);
        assertNotNull(findText(listed.getWindow().getDecorView(), item.getSourceDomain()));

        // the other person comments on an item; its options, a tap on the comment's link, offer blocking its author
        FeedItem commented = section.items.get(1);
        Request comment = new Request.Builder().url(StubServerApplication.server.baseUrl() + "v1/social/reply/" + other.userid)
                .post(new FormBody.Builder().add("oid", commented.getSocialId()).add("text", "Not for me").build()).build();
        new OkHttpClient().newCall(comment).execute().close();
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class,
                CommentsActivity.createIntent(RuntimeEnvironment.getApplication(), section, commented, "test")).setup().get();
        waitFor(() -> findText(comments.getWindow().getDecorView(), "Not for me") != null);
        View row = (View) findText(comments.getWindow().getDecorView(), "Not for me").getParent();
        Spanned links = (Spanned) ((TextView) row.findViewById(R.id.comment_actions)).getText();
        ClickableSpan[] spans = links.getSpans(0, links.length(), ClickableSpan.class);
        spans[spans.length - 1].onClick(row);
        waitFor(() -> comments.getSupportFragmentManager().findFragmentByTag("comment_options") != null);
        MaterialDialog options = (MaterialDialog) ((android.support.v4.app.DialogFragment) comments.getSupportFragmentManager()
                .findFragmentByTag("comment_options")).getDialog();
        int block = options.getItems().indexOf(comments.getString(R.string.block_user_with_name, "Blocked Person"));
        options.getRecyclerView().measure(0, 0);
        options.getRecyclerView().layout(0, 0, 1000, 5000);
        options.getRecyclerView().findViewHolderForAdapterPosition(block).itemView.performClick();
        waitFor(() -> !FlapClient.getNetwork().blocks("flipboard").toBlocking().single().items.isEmpty());

        ManageBlockedUsersActivity blocked = Robolectric.buildActivity(ManageBlockedUsersActivity.class).setup().get();
        ListView list = (ListView) blocked.findViewById(R.id.list);
        waitFor(() -> list.getCount() == 1);
        assertEquals("Blocked Person", blocked.adapter.getLink(0).title);
        list.performItemClick(list.getChildAt(0), 0, 0);
        blocked.toolbar.getMenu().performIdentifierAction(R.id.menu_unblock_all_users, 0);
        waitFor(blocked::isFinishing);
        assertTrue(blocked.isFinishing());
        assertTrue(FlapClient.getNetwork().blocks("flipboard").toBlocking().single().items.isEmpty());
    }

    @Test
    public void theFlipButtonOfACardOpensTheFlipIntoSheet() throws Exception {
        signInAndFindItem("Flipper");
        FlipView flipView = SectionScreenTest.openSection("flipboard/topic%2Fscience", "topic");
        FlipboardActivity activity = (FlipboardActivity) flipView.getContext();
        Predicate<View> flipButton = v -> v instanceof ItemActionBar && ((ItemActionBar) v).getFlipButton().isShown();
        ((ItemActionBar) SectionScreenTest.flipTo(flipView, flipButton)).getFlipButton().performClick();
        waitFor(activity.bottomSheetLayout::isSheetShowing);
        assertTrue(activity.bottomSheetLayout.isSheetShowing());
    }
}
