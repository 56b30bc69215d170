/*
 * Routes a tap on a feed item in a section to the screen it opens. Each tap first records an ad
 * click if the item carries an ad and caches the item; section covers stop there. Section items
 * open their section, albums a detail view, statuses their comments; other items open a detail
 * screen or a video player, with detail screens started through launchItemActivity.
 */
package flipboard.gui.section

import flipboard.app.R
import android.annotation.TargetApi
import android.app.ActivityOptions
import android.content.Intent
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.FlipboardApplication
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.ItemFallbackCache
import flipboard.service.Section
import flipboard.usage.UsageHelper
import flipboard.util.ActivityUtil
import flipboard.util.SocialHelper
import flipboard.util.VideoUtil

/** The request code an item's screen is started with from a section (the same one DetailActivity opens items with). */
private const val itemRequestCode = 101

fun handleItemClick(
        item: FeedItem,
        section: Section,
        otherItems: List<Group>,
        pagesSinceLastAd: Int,
        activity: FlipboardActivity,
        comingFromSeneca: Boolean,
        tappedView: View?
) {
    // track clicks
    val ad = item.flintAd
    if (ad != null) {
        FLAdManager.trackClick(ad.click_value, ad.click_tracking_urls)
    }

    // Caching happens before any early return, so section covers are cached too.
    ItemFallbackCache.cacheItem(item)

    if (item.isSectionCover) {
        return
    }
    // Only section items with a remote id take this branch; the rest fall through to the checks
    // below.
    if (item.isSection && item.section?.remoteid != null) {
        val sim = item.detailSectionLink
        val sec = FlipboardManager.instance.user.getSection(sim)
        val detailAd = item.flintAd
        // An ad on the item stores its id, usage value and the current section's remote id on the
        // section being opened.
        if (detailAd != null) {
            sec.unreadCount = detailAd.ad_id
            sec.adType = UsageHelper.getAdUsageValue(detailAd)
            sec.description = section.tocSection.remoteid
        }
        ActivityUtil.openSection(activity, sec, "section_item")
    } else if (item.isAlbum) {
        SocialHelper.openDetail(item, activity, "item-album")
    } else if (item.isStatus) {
        SocialHelper.openComments(item, section, activity, "layout_item")
    } else if (FlipboardManager.getSharedPreferences().getBoolean("detail_to_detail_on_phone", false) || FlipboardApplication.getInstance().isTablet2()) {
        val allItems = ArrayList<FeedItem>()

        otherItems.forEach { allItems.addAll(it.items) }

        // Items with no type, section items and status items are dropped before ids are collected.
        val filteredItems = allItems
                .filter { it.type != null && !it.isSection && !it.isStatus }

        val referredByItems = ArrayList<FeedItem>()
        filteredItems.forEach {
            // Example: an album of 8 items adds 5, an item with an id adds itself, and an item
            // without an id adds its referredByItems.
            val related = if (it.isAlbum) {
                // albums contribute at most their first 5 items
                it.items?.take(5) ?: emptyList()
            } else if (it.id != null) {
                listOf(it)
            } else {
                it.referredByItems ?: emptyList()
            }

            referredByItems.addAll(related)
        }

        // The collected ids go to the detail screen as extra_item_ids.
        val referredBy = arrayOfNulls<String>(referredByItems.size)
        for (i in referredBy.indices) {
            referredBy[i] = referredByItems[i].id
        }

        val intent = ActivityUtil.getDetailIntent(activity, item.id, section.tocSection.remoteid, false, false, "layout")
        intent.putExtra("extra_item_ids", referredBy)
        launchItemActivity(intent, item, section, pagesSinceLastAd, activity, tappedView)
    } else if (item.isVideo) {
        VideoUtil.playVideo(activity, section, item, true)
    } else {
        // canOpenDetail decides the flag passed for this item.
        val intent = ActivityUtil.getDetailIntent(activity, item.id, section.tocSection.remoteid, ActivityUtil.canOpenDetail(activity, item), false, "layout")
        // Taps from Seneca mark the intent as opened from Seneca rather than launched by a
        // Flipboard activity.
        if (comingFromSeneca) {
            intent.putExtra("launched_by_flipboard_activity", false)
            intent.putExtra("opened_from_seneca", true)
        }
        launchItemActivity(intent, item, section, pagesSinceLastAd, activity, tappedView)
    }
}

/**
 * TargetApi 16 covers ActivityOptions.makeScaleUpAnimation, which needs API 16.
 */
@TargetApi(16)
private fun launchItemActivity(intent: Intent, item: FeedItem, section: Section, pagesSinceLastAd: Int, activity: FlipboardActivity, tappedView: View?) {
    intent.putExtra("pages_since_last_ad", pagesSinceLastAd)
    // The tapped item is added to the section's extra items when the section cannot find it by id.
    if (section.findItemById(item.id) == null) {
        section.addExtraItems(listOf(item))
    }
    // Phones, or taps with no view, start plainly; image items then fade in.
    if (!FlipboardApplication.getInstance().isTablet2() || tappedView == null) {
        ActivityUtil.startItemActivity(activity, item, section, intent, itemRequestCode)
        if (item.isImage) {
            activity.overridePendingTransition(R.anim.fade_in, 0)
        }
    } else {
        // On tablets the new screen scales up from the tapped view's bounds.
        val animOpt = ActivityOptions.makeScaleUpAnimation(tappedView, 0, 0, tappedView.width, tappedView.height)
        ActivityUtil.startItemActivityWithOptions(activity, item, section, intent, itemRequestCode, animOpt.toBundle())
    }
}
