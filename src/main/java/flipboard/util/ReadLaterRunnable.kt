/*
 * When run, logs a read-later usage event for the feed item, then shows a toast telling the user
 * where the item was saved.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.toolbox.Format
import flipboard.toolbox.usage.UsageEvent

internal class ReadLaterRunnable(val item: FeedItem, val service: ConfigService, val activity: FlipboardActivity, val displayName: String?) : Runnable {
    override fun run() {
        // The event records the item's id, section, source URL, partner and type, and puts the
        // service id under the generic type key.
        UsageEvent.create(UsageEvent.EventAction.read_later, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.item_id, item.id)
                .set(UsageEvent.CommonEventData.section_id, item.sectionID)
                .set(UsageEvent.CommonEventData.url, item.sourceURL)
                .set(UsageEvent.CommonEventData.item_partner_id, item.partnerID)
                .set(UsageEvent.CommonEventData.item_type, item.type)
                .set(UsageEvent.CommonEventData.type, service.id)
                .submit()

        // displayName is nullable and goes into the saved-on message without a check.
        val msg = Format.format(activity.getString(R.string.alert_saved_on_x), displayName)
        activity.getToast().showWithIcon(0, msg)
    }
}
