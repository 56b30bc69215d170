/*
 * Robolectric tests of two shared widgets, both hosted by one activity per test. An alert dialog
 * built with two buttons must pass a tap on its negative button to the listener, with that
 * button's which constant. A sliding tab layout bound to a three-page pager must build one text
 * tab per page, titled by the adapter, and a tapped tab must move the pager to its page.
 */
package flipboard.gui;

import static org.junit.Assert.assertEquals;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The shared views the screens rest on: alert buttons, tabs over a pager (following a profile: SearchTest). */
@RunWith(RobolectricTestRunner.class)
public class SharedViewsTest {

    /**
     * setup() drives the activity through its lifecycle so it has a window for the dialog and
     * views; JUnit builds a new test instance per method, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void anAlertsButtonsCallBackWithTheirWhich() {
        // The theme is set before the builder runs so that the dialog is built against it.
        activity.setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        List<Integer> clicked = new ArrayList<>();
        // Both buttons share one listener that records each which value, so a single assertion
        // checks both which button fired and that it fired just once.
        DialogInterface.OnClickListener listener = (dialog, which) -> clicked.add(which);
        FLAlertDialog dialog = new FLAlertDialog.Builder(activity).setMessage("Delete?")
                .setPositiveButton("Yes", listener).setNegativeButton("No", listener).show();

        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        // The click callback may be posted to the main looper; idling runs it before the list is
        // read.
        ShadowLooper.idleMainLooper();
        // A list holding only BUTTON_NEGATIVE also shows that the positive button's listener never
        // ran.
        assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE), clicked);
    }

    @Test
    public void aTabShowsItsPagesTitleAndSwitchesToIt() {
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Three pages make index 2 the last tab, the one read and tapped below.
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles run "page 0", "page 1", "page 2"; the tab at index 2 must show the last
                // one.
                return "page " + position;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so identity is the
                // match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                // The page is added to the container and returned as its own key, matching
                // isViewFromObject.
                container.addView(page);
                return page;
            }
        });
        SlidingTabLayout tabs = new SlidingTabLayout(activity);
        tabs.setViewPager(SlidingTabLayout.TAB_STYLE_TEXT, pager, null);

        // The tab layout's first child is read as the strip holding one child per tab, in page
        // order.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertEquals("page 2", ((TextView) strip.getChildAt(2)).getText().toString());
        // A tap on the third tab must make page 2 the pager's current item.
        strip.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
    }
}
