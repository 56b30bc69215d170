/*
 * Handles the server's answer to a like or unlike. Success records a usage event and updates the
 * user's local like count. While the weakly held observer is still alive, success also forwards
 * the result and saves the section on the I/O thread. Failure or a relogin request sets likedItem
 * back to the opposite of the requested state before forwarding.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceReloginObserver
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import java.lang.ref.WeakReference

internal class ItemLikeResultObserver(val liked: Boolean, val section: Section, val item: FeedItem, val navFrom: String?, val observerRef: WeakReference<ServiceReloginObserver>, val likedItem: FeedItem, private val flipboardActivity: FlipboardActivity) : ServiceReloginObserver() {
    override fun notifySuccess(result: Map<String, Any>?) {
        UsageHelper.create(UsageEvent.EventCategory.item, (if (liked) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike), section, item, item.service).set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
        val adMetricValues = item.adMetricValues
        // Ad like tracking fires only on a like, and only for items that carry ad metric values.
        if (liked && adMetricValues != null) {
            FLAdManager.trackImpressionUrls(listOf(adMetricValues.like))
        }
        FlipboardManager.instance.user.updateLocalLikeCount(liked)
        // If the wrapped observer has been collected, the section is neither marked modified nor
        // saved.
        val obs = observerRef.get()
        if (obs != null) {
            obs.notifySuccess(result)
            // mark the section as modified and save it in the background
            section.markModified(true)
            FlipboardManager.postOnIoRunnable(LikeRunnable(section))
        }
    }

    override fun notifyFailure(message: String?) {
        // "like"ing failed! use the reverse state.
        likedItem.isLiked = !liked
        val obs = observerRef.get()
        obs?.notifyFailure(message)
    }

    override fun onReloginRequired(loginService: String?, message: String?) {
        likedItem.isLiked = !liked
        val obs = observerRef.get()
        obs?.onReloginRequired(loginService, message)
    }

    override fun getActivity(): FlipboardActivity = flipboardActivity
}
