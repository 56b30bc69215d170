package flipboard.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.model.UserInfo;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The shared views the screens rest on: following a profile, alert buttons, tabs over a pager. */
@RunWith(RobolectricTestRunner.class)
public class SharedViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void theFollowButtonFollowsAndUnfollowsItsProfile() {
        UserInfo reader = FlapClient.getClient().connect("follower@example.org", "Follower", "s3cret", null, "android", null)
                .toBlocking().single();
        User user = new User(String.valueOf(reader.userid));
        FlipboardManager.instance.switchUser(user);
        user.addSection(new Section("flipboard/topic%2Fscience", null, "Science", "flipboard", null, false));
        Section profile = new Section("flipboard/user%2F42", "profile", "Ada", "flipboard", null, false);
        profile.tocSection.setUserid("42");
        FollowButton button = new FollowButton(activity);
        button.setSection(profile);
        assertEquals(activity.getString(R.string.follow), button.getText().toString());

        button.performClick();
        assertTrue(button.isFollowing());
        assertEquals(activity.getString(R.string.following), button.getText().toString());

        button.performClick();
        assertFalse(button.isFollowing());
        assertEquals(activity.getString(R.string.follow), button.getText().toString());
    }

    @Test
    public void anAlertsButtonsCallBackWithTheirWhich() {
        activity.setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        List<Integer> clicked = new ArrayList<>();
        DialogInterface.OnClickListener listener = (dialog, which) -> clicked.add(which);
        FLAlertDialog dialog = new FLAlertDialog.Builder(activity).setMessage("Delete?")
                .setPositiveButton("Yes", listener).setNegativeButton("No", listener).show();

        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE), clicked);
    }

    @Test
    public void aTabShowsItsPagesTitleAndSwitchesToIt() {
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "page " + position;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
        });
        SlidingTabLayout tabs = new SlidingTabLayout(activity);
        tabs.setViewPager(SlidingTabLayout.TAB_STYLE_TEXT, pager, null);

        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertEquals("page 2", ((TextView) strip.getChildAt(2)).getText().toString());
        strip.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
    }
}
