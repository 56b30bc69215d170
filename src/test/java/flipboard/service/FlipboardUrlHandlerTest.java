package flipboard.service;

import static org.junit.Assert.assertEquals;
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

/** Job: a flipboard:// link from outside opens what it names. */
@RunWith(RobolectricTestRunner.class)
public class FlipboardUrlHandlerTest {

    @Test
    public void aFlipboardSectionLinkOpensThatSection() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showSection/flipboard%2Ftopic%252Fscience?title=Science"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(FlipboardUrlHandler.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);

        FlipboardUrlHandler handler = Robolectric.buildActivity(FlipboardUrlHandler.class, link).setup().get();
        Intent opened = shadowOf(handler).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("flipboard/topic%2Fscience", opened.getStringExtra(ActivityUtil.EXTRA_SECTION_ID));
    }
}
