/*
 * Stops Moat tracking for an ad when it leaves view and records that as a usage event. When the ad
 * becomes visible, handleMoatEvent only runs the ad's shouldTrackMoat check. When the ad is
 * hidden, it stops any tracker passed in and submits a moat_kill event with the ad id, the
 * section's remote id, the navigation source and the time spent. Both branches return null.
 */
package flipboard.util

import android.view.View
import com.moat.analytics.mobile.NativeDisplayTracker
import flipboard.model.Ad
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object MoatHelper {

    @JvmStatic
    fun handleMoatEvent(adView: View, moatTracker: NativeDisplayTracker?, ad: Ad?, visible: Boolean, section: Section?, usageTimeSpent : Long, usageNavFrom : String ): NativeDisplayTracker? {
        if (visible) {
            // No tracker is created; only the check is run.
            ad?.shouldTrackMoat()
        } else {
            return handleMoatKill(moatTracker, ad, section, usageTimeSpent, usageNavFrom)
        }
        return null
    }

    /**
     * A null tracker means nothing was being tracked, so no event is submitted.
     */
    private fun handleMoatKill(tracker: NativeDisplayTracker?, ad: Ad?, section: Section?, usageTimeSpent : Long, usageNavFrom : String ): NativeDisplayTracker? {
        if (tracker != null){
            stopTracker(tracker, ad, section, usageTimeSpent, usageNavFrom)
        }
        return null
    }

    private fun stopTracker(tracker: NativeDisplayTracker, ad: Ad?, section: Section?, usageTimeSpent : Long, usageNavFrom : String ){
        // Record the end of an impression.
        tracker.stopTracking()
        // A null ad or section gives null values for those fields through the ?. chains.
        val usage = UsageEvent.create(UsageEvent.EventAction.moat_kill, UsageEvent.EventCategory.general)
        usage.set(UsageEvent.CommonEventData.target_id, ad?.ad_id)
        usage.set(UsageEvent.CommonEventData.section_id, section?.tocSection?.remoteid)
        usage.set(UsageEvent.CommonEventData.nav_from, usageNavFrom)
        usage.set(UsageEvent.CommonEventData.time_spent, usageTimeSpent)
        usage.submit()
    }
}
