package flipboard.service;

import static flipboard.activities.FirstLaunchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import flipboard.activities.SectionActivity;
import flipboard.util.ActivityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: a flipboard:// or flipboard.com link from outside opens what it names. */
@RunWith(RobolectricTestRunner.class)
public class FlipboardUrlHandlerTest {

    @Test
    public void aFlipboardSectionLinkOpensThatSection() {
        // The id in the path is encoded twice, so one decode (%2F to /, %252F to %2F) must yield
        // the remote id asserted at the end.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showSection/flipboard%2Ftopic%252Fscience?title=Science"));
        // With CATEGORY_BROWSABLE the intent looks like a link tapped in a browser, so
        // resolveActivity checks that the manifest's filter accepts such links.
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(FlipboardUrlHandler.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);

        FlipboardUrlHandler handler = Robolectric.buildActivity(FlipboardUrlHandler.class, link).setup().get();
        Intent opened = shadowOf(handler).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("flipboard/topic%2Fscience", opened.getStringExtra(ActivityUtil.EXTRA_SECTION_ID));
    }

    @Test
    public void aFlipboardComTopicLinkOpensThatTopicWithItsItems() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://flipboard.com/topic/science"));
        FlipboardUrlHandler handler = Robolectric.buildActivity(FlipboardUrlHandler.class, link).setup().get();
        // The started intent is fed to a real SectionActivity so that its fragment's presenter
        // loads the section.
        SectionActivity opened = Robolectric.buildActivity(SectionActivity.class, shadowOf(handler).getNextStartedActivity()).setup().get();
        Section section = opened.sectionFragment.getPresenter().getSection();
        // Items arrive asynchronously, so the test waits for hasItems before reading them.
        waitFor(section::hasItems);
        assertEquals("flipboard/topic%2Fscience", section.getRemoteId());
        // The first item's id is the failure message, so a failure shows which id came back; the
        // "sci-" prefix ties the items to the science topic.
        assertTrue(section.items.get(0).getId(), section.items.get(0).getId().startsWith("sci-"));
    }
}
