package flipboard.create_magazine;

import static flipboard.activities.FirstLaunchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import flipboard.activities.ComposeActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.model.UserInfo;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.SocialHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 13, magazines: a user makes a magazine and flips an item into it with a comment; one without a title is refused. */
@RunWith(RobolectricTestRunner.class)
public class CreateMagazineTest {

    private static CreateCustomMagazineActivity openCreateMagazine(FlipboardActivity profile, String email) throws Exception {
        UserInfo info = FlapClient.getClient().connect(email, "Curator", "s3cret", null, "android", null)
                .toBlocking().single();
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
        waitFor(() -> shadowOf(create).getResultIntent() != null);
        String magazineId = shadowOf(create).getResultIntent().getStringExtra(CreateCustomMagazineActivityKtKt.getMagazineIdExtra());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        Magazine magazine = FlipboardManager.INSTANCE.getUser().getMagazines().get(0);
        assertEquals(magazineId, magazine.remoteid);
        assertEquals("Garden reads", magazine.title);
        assertEquals("Things that grow", magazine.description);
        assertEquals(Section.MagazineVisibility.privateMagazine, magazine.magazineVisibility);

        Section technology = FlipboardManager.INSTANCE.getUser().getSection("flipboard/topic%2Ftechnology");
        FlipboardManager.INSTANCE.getUser().addSection(technology); // a section the user follows: the home is built
        Section.refresh(technology, true);
        waitFor(() -> !technology.items.isEmpty());
        FeedItem item = technology.items.get(0);
        SocialHelper.composeReference(item, profile, technology, "item");
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, shadowOf(profile).getNextStartedActivity())
                .setup().get();
        waitFor(() -> compose.findViewById(R.id.compose_send).isEnabled());
        ((TextView) compose.findViewById(R.id.share_box)).setText("Worth a read");
        compose.findViewById(R.id.compose_send).performClick();
        waitFor(compose::isFinishing);
        assertTrue(compose.isFinishing());

        Section section = FlipboardManager.INSTANCE.getUser().getSection(magazineId, "magazine", magazine.title, "flipboard", null);
        Section.refresh(section, true);
        waitFor(() -> !section.items.isEmpty());
        FeedItem flip = section.items.get(0);
        assertEquals(item.getTitle(), flip.getTitle());
        assertNotNull(flip.getReferredByItems());
        assertEquals("Worth a read", flip.getReferredByItems().get(0).getText());
    }

    @Test
    public void aMagazineWithoutATitleCannotBeCreated() throws Exception {
        CreateCustomMagazineActivity create = openCreateMagazine(Robolectric.buildActivity(FlipboardActivity.class).setup().get(), "untitled@example.org");
        assertFalse(create.getCreateButton().isEnabled());
        create.getTitleView().setText("   ");
        assertFalse(create.getCreateButton().isEnabled());
        create.getTitleView().setText("Trips");
        assertTrue(create.getCreateButton().isEnabled());
    }
}
