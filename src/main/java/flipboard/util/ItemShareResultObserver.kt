/*
 * Reacts to the result of sharing an item to a service. Success submits a share usage event, filed
 * under section or item depending on the item. When the service has a past-tense alert title,
 * success also shows a confirmation on the main thread. Failure logs the error and shows the
 * service's share-failure toast.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.FLToast
import flipboard.gui.SocialFormatter
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper

internal class ItemShareResultObserver(val item: FeedItem, val section: Section, val navFrom: String?, val service: ConfigService, val activity: FlipboardActivity) : Flap.TypedResultObserver<Map<String, Any>> {
    override fun notifySuccess(result: Map<String, Any>?) {
        SocialHelper.log.debug("successfully shared %6s", item.id)
        val event = UsageHelper.create(
                if (item.isSection) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item,
                UsageEvent.EventAction.share,
                section, item, null)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
        val alertTitle = service.pastTenseShareAlertTitle()
        // Services without a past-tense alert title show no confirmation after a successful share.
        if (alertTitle != null) {
            FlipboardManager.runOnMainThread(ShareSuccessRunnable(activity, item, alertTitle))
        }
    }

    override fun notifyFailure(message: String?) {
        SocialHelper.log.error("failed to share %s: %s", item.id, message)
        FLToast.showErrorToast(activity, SocialFormatter.getShareFailureMessage(activity, service))
    }
}
