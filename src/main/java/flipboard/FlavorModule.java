/*
 * Supplies the flavor-specific pieces: a GCM-backed push service manager, and the intent for the
 * first screen on first launch, which depends on the device type.
 */
package flipboard;

import android.content.Context;
import android.content.Intent;

import flipboard.activities.FirstLaunchCategoryPickerActivity;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.app.FlipboardApplication;
import flipboard.gcm.GCMPushServiceManager;
import flipboard.service.PushServiceManager;

public class FlavorModule {
    public static PushServiceManager createPushServiceManager(Context context) {
        return new GCMPushServiceManager(context);
    }

    public static Intent createFirstLaunchIntent(Context context) {
        Intent firstLaunch;
        // Devices where isTablet2() is true open the category picker; all others open the cover
        // activity.
        if (FlipboardApplication.instance.isTablet2()) {
            firstLaunch = new Intent(context, FirstLaunchCategoryPickerActivity.class);
        } else {
            firstLaunch = new Intent(context, FirstLaunchCoverActivity.class);
        }
        return firstLaunch;
    }
}
