/*
 * Starts LaunchActivity with no user and checks, through its shadow, which activity it launched,
 * comparing it to both FlavorModule's first-launch intent and a fixed class.
 */
package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import flipboard.FlavorModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1, the start: a new user's first start lands on the first-launch screen that FlavorModule names. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void aNewUserIsSentToFirstLaunch() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        Intent next = shadowOf(launch).getNextStartedActivity();
        Intent expected = FlavorModule.createFirstLaunchIntent(RuntimeEnvironment.getApplication());
        // Only the components are compared, since the two intents may differ in extras or flags.
        assertEquals(expected.getComponent(), next.getComponent());
        assertEquals(FirstLaunchCoverActivity.class.getName(), next.getComponent().getClassName());
    }
}
