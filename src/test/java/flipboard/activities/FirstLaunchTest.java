package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import flipboard.app.R;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.model.FirstRunSection;
import flipboard.model.UserInfo;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Job 2, first launch: a new user picks topics and gets a home made of them; the next start goes home. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void collectTiles(View view, List<View> tiles) {
        if (view.getTag() instanceof FirstRunSection) {
            tiles.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTiles(((ViewGroup) view).getChildAt(i), tiles);
            }
        }
    }

    private static FirstLaunchCategoryPickerActivity openPicker(List<View> tiles) throws InterruptedException {
        FirstLaunchCategoryPickerActivity picker =
                Robolectric.buildActivity(FirstLaunchCategoryPickerActivity.class).setup().get();
        collectTiles(picker.getWindow().getDecorView(), tiles);
        return picker;
    }

    @Test
    public void aNewUserPicksTwoTopicsGetsThemOnHomeAndGoesHomeNextTime() throws Exception {
        List<View> tiles = new ArrayList<>();
        FirstLaunchCategoryPickerActivity picker = openPicker(tiles);
        tiles.get(1).performClick();
        tiles.get(3).performClick();
        String first = ((FirstRunSection) tiles.get(1).getTag()).remoteid;
        String second = ((FirstRunSection) tiles.get(3).getTag()).remoteid;
        picker.findViewById(R.id.nextButton_2).performClick();

        Intent login = shadowOf(picker).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), login.getComponent().getClassName());
        UserInfo info = FlapClient.getClient().connect("new@example.org", "New Reader", "s3cret", null, "android", null)
                .toBlocking().single();
        FlipboardManager.INSTANCE.onLoggedIn(info);
        shadowOf(picker).receiveResult(login, Activity.RESULT_OK, null);

        waitFor(() -> shadowOf(picker).peekNextStartedActivity() != null);
        Intent home = shadowOf(picker).getNextStartedActivity();
        assertEquals(HomeCarouselActivity.class.getName(), home.getComponent().getClassName());
        List<String> sections = new ArrayList<>();
        for (Section section : FlipboardManager.INSTANCE.getUser().sections) {
            sections.add(section.getRemoteId());
        }
        assertTrue(sections.toString(), sections.contains(first) && sections.contains(second));

        Activity nextStart = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(HomeCarouselActivity.class.getName(),
                shadowOf(nextStart).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void continuingWithNoTopicPickedIsRefused() throws Exception {
        List<View> tiles = new ArrayList<>();
        FirstLaunchCategoryPickerActivity picker = openPicker(tiles);
        assertTrue(picker.findViewById(R.id.nextButton_2).isEnabled());
        tiles.get(0).performClick(); // the preselected one, unpicked: nothing is picked now
        assertFalse(picker.findViewById(R.id.nextButton_2).isEnabled());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void onATabletTheCoversLogInLinkOpensTheLogInScreen() {
        Intent first = shadowOf(Robolectric.buildActivity(LaunchActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(FirstLaunchCategoryPickerActivity.class.getName(), first.getComponent().getClassName());
        FirstLaunchCategoryPickerActivity picker = Robolectric.buildActivity(FirstLaunchCategoryPickerActivity.class, first).setup().get();
        TextView logIn = (TextView) picker.findViewById(R.id.already_have_an_account);
        assertEquals(picker.getString(R.string.already_have_account_log_in), logIn.getText().toString());
        logIn.performClick();
        Intent login = shadowOf(picker).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra(AccountLoginActivity.KEY_IS_SIGN_IN, false));
    }
}
