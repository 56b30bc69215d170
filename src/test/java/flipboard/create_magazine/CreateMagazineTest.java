/*
 * Robolectric tests that drive real activities end to end: each builds a bare FlipboardActivity,
 * connects a new account, starts the magazine creation screen from it, and builds every next
 * screen from the intent recorded on the previous activity's shadow. The current user lives in
 * FlipboardManager.INSTANCE and changes on each onLoggedIn, so the order of logins decides whose
 * view each step sees. Loads, sends and server calls finish asynchronously, so each step polls
 * with waitFor before asserting.
 */
package flipboard.create_magazine;

import static flipboard.activities.FirstLaunchTest.waitFor;
import static flipboard.gui.board.HomeTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import flipboard.activities.ComposeActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.SocialTest;
import flipboard.app.R;
import flipboard.flip.FlipView;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.SectionScreenTest;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.model.UserInfo;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.util.ActivityUtil;
import flipboard.util.SocialHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 13, magazines: a user makes a magazine and flips an item into it with a comment; one without a title is refused;
 * the owner's invite link makes another user a contributor.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateMagazineTest {

    /**
     * Connects an account for the given email through FlapClient and blocks until its single
     * UserInfo arrives. It then asks the profile screen to start the creation screen, and builds
     * that activity from the recorded intent, so the screen gets the same extras a real launch
     * would.
     */
    private static CreateCustomMagazineActivity openCreateMagazine(FlipboardActivity profile, String email) throws Exception {
        UserInfo info = FlapClient.getClient().connect(email, "Curator", "s3cret", null, "android", null)
                .toBlocking().single();
        // Makes this account the current user. The tests later read its magazines and sections
        // through FlipboardManager.INSTANCE.getUser().
        FlipboardManager.INSTANCE.onLoggedIn(info);
        CreateCustomMagazineActivity.Companion.start(profile, CreateCustomMagazineActivity.Type.Magazine, false, "profile", 1);
        Intent intent = shadowOf(profile).getNextStartedActivity();
        return Robolectric.buildActivity(CreateCustomMagazineActivity.class, intent).setup().get();
    }

    @Test
    public void aUserCreatesAPrivateMagazineAndFlipsAnItemIntoItWithAComment() throws Exception {
        FlipboardActivity profile = Robolectric.buildActivity(FlipboardActivity.class).setup().get();
        CreateCustomMagazineActivity create = openCreateMagazine(profile, "curator@example.org");
        create.getTitleView().setText("Garden reads");
        create.getDescriptionView().setText("Things that grow");
        ((CompoundButton) create.findViewById(R.id.view_privacy_toggle)).setChecked(true);
        create.getCreateButton().performClick();
        // Creation finishes asynchronously, and the result intent exists only once the screen has
        // set its result, so the test polls rather than reading at once.
        waitFor(() -> shadowOf(create).getResultIntent() != null);
        String magazineId = shadowOf(create).getResultIntent().getStringExtra(CreateCustomMagazineActivityKtKt.getMagazineIdExtra());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // Index 0 relies on this account owning no magazine other than the one just created.
        Magazine magazine = FlipboardManager.INSTANCE.getUser().getMagazines().get(0);
        assertEquals(magazineId, magazine.remoteid);
        assertEquals("Garden reads", magazine.title);
        assertEquals("Things that grow", magazine.description);
        assertEquals(Section.MagazineVisibility.privateMagazine, magazine.magazineVisibility);

        Section technology = FlipboardManager.INSTANCE.getUser().getSection("flipboard/topic%2Ftechnology");
        FlipboardManager.INSTANCE.getUser().addSection(technology); // a section the user follows: the home is built
        // The refresh is asynchronous, and the wait below ends only once at least one item has
        // loaded, so items.get(0) has an item to return.
        Section.refresh(technology, true);
        waitFor(() -> !technology.items.isEmpty());
        FeedItem item = technology.items.get(0);
        // composeReference starts the compose screen from profile, and its intent is taken from
        // profile's shadow on the next line.
        SocialHelper.composeReference(item, profile, technology, "item");
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, shadowOf(profile).getNextStartedActivity())
                .setup().get();
        // The send button becomes enabled only after the compose screen has set itself up, so the
        // test waits before typing and sending.
        waitFor(() -> compose.findViewById(R.id.compose_send).isEnabled());
        ((TextView) compose.findViewById(R.id.share_box)).setText("Worth a read");
        compose.findViewById(R.id.compose_send).performClick();
        // The compose screen finishing is taken as the sign that the flip has been sent.
        waitFor(compose::isFinishing);
        assertTrue(compose.isFinishing());

        // Opens the new magazine as a section by its id and refreshes it, so the flipped item is
        // read back from the magazine's own items and not from local state.
        Section section = FlipboardManager.INSTANCE.getUser().getSection(magazineId, "magazine", magazine.title, "flipboard", null);
        Section.refresh(section, true);
        waitFor(() -> !section.items.isEmpty());
        FeedItem flip = section.items.get(0);
        // The flip keeps the original item's title, and the comment typed into share_box comes
        // back as the text of its first referring item.
        assertEquals(item.getTitle(), flip.getTitle());
        assertNotNull(flip.getReferredByItems());
        assertEquals("Worth a read", flip.getReferredByItems().get(0).getText());
    }

    @Test
    public void aMagazineWithoutATitleCannotBeCreated() throws Exception {
        CreateCustomMagazineActivity create = openCreateMagazine(Robolectric.buildActivity(FlipboardActivity.class).setup().get(), "untitled@example.org");
        // The button starts disabled with an empty title and stays disabled for a title of only
        // spaces, so blank titles count as empty; it turns enabled once real text is entered.
        assertFalse(create.getCreateButton().isEnabled());
        create.getTitleView().setText("   ");
        assertFalse(create.getCreateButton().isEnabled());
        create.getTitleView().setText("Trips");
        assertTrue(create.getCreateButton().isEnabled());
    }

    /** Opens a link as another app hands it over: the section screen it leads to. */
    private static SectionActivity openLink(String link) {
        // The link reaches FlipboardUrlHandler as an ACTION_VIEW intent, as another app would send
        // it, and the SectionActivity is built from the intent the handler starts.
        Activity handler = Robolectric.buildActivity(FlipboardUrlHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        return Robolectric.buildActivity(SectionActivity.class, shadowOf(handler).getNextStartedActivity()).setup().get();
    }

    @Test
    public void anOwnersInviteLinkMakesASignedInReaderAContributorAndAWrongTokenIsRefused() throws Exception {
        FlipboardActivity profile = Robolectric.buildActivity(FlipboardActivity.class).setup().get();
        CreateCustomMagazineActivity create = openCreateMagazine(profile, "inviting.owner@example.org");
        create.getTitleView().setText("Shared garden");
        // Only a title is set, since the previous test shows that a title alone enables creation.
        create.getCreateButton().performClick();
        waitFor(() -> shadowOf(create).getResultIntent() != null);
        String magazineId = shadowOf(create).getResultIntent().getStringExtra(CreateCustomMagazineActivityKtKt.getMagazineIdExtra());

        // the owner taps Invite on the magazine's cover: the email carries the invite link
        ActivityUtil.openSectionById(profile, magazineId, "magazine", "Shared garden", "flipboard", null, "profile");
        SectionActivity owned = Robolectric.buildActivity(SectionActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        FlipView magazine = owned.sectionFragment.getPresenter().getFlipView();
        waitFor(() -> find(magazine, v -> v.getId() == R.id.invite_contributor && v.isShown()) != null);
        find(magazine, v -> v.getId() == R.id.invite_contributor && v.isShown()).performClick();
        waitFor(() -> shadowOf(owned).peekNextStartedActivity() != null);
        // The started intent carries the email intent in EXTRA_INTENT, as a chooser does. The link
        // is taken from its body text with a pattern that stops at the first whitespace.
        Intent email = shadowOf(owned).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Matcher link = Pattern.compile("https://flipboard\\.com/\\S+").matcher(email.getCharSequenceExtra(Intent.EXTRA_TEXT));
        // find() advances the matcher, so link.group() below returns this matched link.
        assertTrue(link.find());

        // a second, signed-in user opens the link with a token the server didn't hand out: accepting it fails
        FlipboardManager.INSTANCE.onLoggedIn(FlapClient.getClient().connect("invited.reader@example.org", "Invited Reader", "s3cret", null, "android", null)
                .toBlocking().single());
        // Everything from inviteToken= to the end of the link is replaced, so any parameters after
        // the token go too. For example, ...?inviteToken=abc&x=1 becomes ...?inviteToken=guessed.
        SectionActivity wrong = openLink(link.group().replaceAll("inviteToken=.*", "inviteToken=guessed"));
        // The failure is shown in a dialog under the same accept_invite tag, so the wait checks
        // the dialog's message and not just that the tag is present.
        SocialTest.pressPositive(wrong, "accept_invite");
        String failed = wrong.getString(R.string.failed_to_accept_invite_message);
        waitFor(() -> wrong.getSupportFragmentManager().findFragmentByTag("accept_invite") != null
                && failed.equals(((FLAlertDialogFragment) wrong.getSupportFragmentManager().findFragmentByTag("accept_invite")).message));
        assertEquals(failed, ((FLAlertDialogFragment) wrong.getSupportFragmentManager().findFragmentByTag("accept_invite")).message);

        // the owner's link: the user accepts, and the magazine is among those the user can flip an item into
        SectionActivity invited = openLink(link.group());
        SocialTest.pressPositive(invited, "accept_invite");
        User reader = FlipboardManager.INSTANCE.getUser();
        // getContributorMagazines can be null before it loads, so the wait checks for null before
        // it checks for emptiness.
        waitFor(() -> reader.getContributorMagazines() != null && !reader.getContributorMagazines().isEmpty());
        // Index 1 is expected to be the invited reader, with the owner as the first contributor in
        // the list.
        assertEquals("Invited Reader", FlapClient.getNetwork().magazineContributors(magazineId).toBlocking().single().contributors.get(1).authorDisplayName);
        FlipView science = SectionScreenTest.openSection("flipboard/topic%2Fscience", "topic");
        FlipboardActivity reading = (FlipboardActivity) science.getContext();
        ((ItemActionBar) SectionScreenTest.flipTo(science, v -> v instanceof ItemActionBar && ((ItemActionBar) v).getFlipButton().isShown()))
                .getFlipButton().performClick();
        waitFor(() -> reading.bottomSheetLayout.isSheetShowing() && SocialTest.findText(reading.bottomSheetLayout.getSheetView(), "Shared garden") != null);
        assertNotNull(SocialTest.findText(reading.bottomSheetLayout.getSheetView(), "Shared garden"));

        // the owner lists the contributors from the cover; a long press on the reader asks to remove it (OK), and Undo keeps it
        FlipboardManager.INSTANCE.onLoggedIn(FlapClient.getClient().login("inviting.owner@example.org", "s3cret").toBlocking().single());
        ActivityUtil.openSectionById(profile, magazineId, "magazine", "Shared garden", "flipboard", null, "profile");
        SectionActivity cover = Robolectric.buildActivity(SectionActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        FlipView coverPages = cover.sectionFragment.getPresenter().getFlipView();
        // the contributor line opens the list once the cover has loaded both contributors
        waitFor(() -> {
            View info = find(coverPages, v -> v.getId() == R.id.contributor_info && v.isShown());
            // The click is retried on every poll until it starts an activity, because the
            // contributor line may be shown before both contributors have loaded. peek leaves the
            // intent in place for getNextStartedActivity below.
            return info != null && info.performClick() && shadowOf(cover).peekNextStartedActivity() != null;
        });
        // The controller is kept so that the screen can be paused at the end of the test.
        ActivityController<GenericFragmentActivity> screen = Robolectric.buildActivity(GenericFragmentActivity.class, shadowOf(cover).getNextStartedActivity()).setup();
        GenericFragmentActivity contributors = screen.get();
        View list = contributors.getWindow().getDecorView();
        waitFor(() -> SocialTest.findText(list, "Invited Reader") != null);
        View row = SocialTest.findText(list, "Invited Reader");
        // The matched name view need not take long presses itself, so the loop climbs its parents
        // until it reaches the view that does.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        // A long press asks whether to remove the reader. After OK, the row leaves the list and
        // Undo appears, and Undo brings the row back.
        row.performLongClick();
        waitFor(() -> SocialTest.findText(list, contributors.getString(R.string.button_label_ok)) != null);
        SocialTest.findText(list, contributors.getString(R.string.button_label_ok)).performClick();
        waitFor(() -> SocialTest.findText(list, contributors.getString(R.string.undo)) != null);
        assertNull(SocialTest.findText(list, "Invited Reader"));
        SocialTest.findText(list, contributors.getString(R.string.undo)).performClick();
        waitFor(() -> SocialTest.findText(list, "Invited Reader") != null);
        assertNotNull(SocialTest.findText(list, "Invited Reader"));
        screen.pause(); // a removal still pending is sent when the screen pauses
        waitFor(() -> false); // time for a removal to reach the server
        // Two contributors, the owner and the reader, remain, because Undo cancelled the removal
        // before the pause could send it.
        assertEquals(2, FlapClient.getNetwork().magazineContributors(magazineId).toBlocking().single().contributors.size());
    }
}
