package flipboard.usage

import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory

/**
 * Builds the app's usage events with the data that every event of its kind carries (section, item, partner,
 * service). The caller adds more with `set(...)` and calls `submit()`.
 */
object UsageHelper {

    init {
        // the events are built for (and sent by) the app's usage manager
        FlipboardUsageManager.sharedInstance
    }

    /** An event about an item (or the section, when there is no item) seen in a section. */
    @JvmStatic
    @JvmOverloads
    fun create(category: EventCategory, action: EventAction, section: Section?, item: FeedItem? = null, serviceId: String? = null): UsageEvent {
        val event = UsageEvent.create(action, category)
        if (section != null) {
            event.set(CommonEventData.section_id, section.tocSection.remoteid)
            event.set(CommonEventData.partner_id, section.meta.partnerId)
        }
        if (item != null) {
            event.set(CommonEventData.item_id, item.id)
            event.set(CommonEventData.item_type, item.type)
            if (item.partnerID != null) {
                event.set(CommonEventData.item_partner_id, item.partnerID)
            }
            if (section == null && item.sectionID != null) {
                event.set(CommonEventData.section_id, item.sectionID)
            }
        }
        if (serviceId != null) {
            event.set(CommonEventData.target_id, serviceId)
        }
        return event
    }

    @JvmStatic
    @JvmOverloads
    fun createEvent(category: EventCategory, action: EventAction, section: Section?, item: FeedItem? = null, serviceId: String? = null): UsageEvent =
            create(category, action, section, item, serviceId)

    @JvmStatic
    fun createUsageEvent(category: EventCategory, action: EventAction, section: Section?, item: FeedItem?, serviceId: String?): UsageEvent =
            create(category, action, section, item, serviceId)

    @JvmStatic
    fun createItemEvent(category: EventCategory, action: EventAction, section: Section?, item: FeedItem?, serviceId: String?): UsageEvent =
            create(category, action, section, item, serviceId)

    @JvmStatic
    fun createEventForItem(category: EventCategory, action: EventAction, section: Section?, item: FeedItem?, serviceId: String?): UsageEvent =
            create(category, action, section, item, serviceId)

    @JvmStatic
    fun a(category: EventCategory, action: EventAction, section: Section?, item: FeedItem?, serviceId: String?): UsageEvent =
            create(category, action, section, item, serviceId)

    /** An event about a section as a whole. */
    @JvmStatic
    fun createSectionEvent(category: EventCategory, action: EventAction, section: Section?): UsageEvent =
            create(category, action, section, null, null)

    /** Sends an event about a section as a whole. */
    @JvmStatic
    fun trackSectionEvent(category: EventCategory, action: EventAction, section: Section?) {
        create(category, action, section, null, null).submit()
    }

    /** An event about a URL shared or composed from a section. */
    @JvmStatic
    fun createEventForUrl(category: EventCategory, action: EventAction, section: Section?, url: String?, serviceId: String?): UsageEvent {
        val event = create(category, action, section, null, serviceId)
        event.set(CommonEventData.url, url)
        return event
    }

    /** The user starts composing (a flip or a post), from the screen [navFrom] names. */
    @JvmStatic
    fun createEvent(navFrom: String?): UsageEvent {
        val event = UsageEvent.create(EventAction.compose, EventCategory.social)
        event.set(CommonEventData.nav_from, navFrom)
        return event
    }

    /** The user taps "flip" on an item. */
    @JvmStatic
    fun createFlipEvent(navFrom: String?): UsageEvent {
        val event = UsageEvent.create(EventAction.tap_flip, EventCategory.item)
        event.set(CommonEventData.nav_from, navFrom)
        return event
    }

    /** The user taps "share". */
    @JvmStatic
    fun createShareEvent(navFrom: String?): UsageEvent {
        val event = UsageEvent.create(EventAction.tap_share, EventCategory.item)
        event.set(CommonEventData.nav_from, navFrom)
        return event
    }

    /** The size of the screen an ad was laid out for; null when the size isn't known yet. */
    @JvmStatic
    fun createScreenSizeEvent(width: Int, height: Int, type: String?): UsageEvent? {
        if (width <= 0 || height <= 0) {
            return null
        }
        val event = UsageEvent.create(EventAction.ad_screen_size, EventCategory.general)
        event.set(CommonEventData.type, type)
        event.set("width", width)
        event.set("height", height)
        return event
    }

    /** The user opens a search result; [topResult] is 1 when it was the top result. */
    @JvmStatic
    fun createSearchTapEvent(query: String?, item: SearchResultItem, topResult: Int): UsageEvent {
        val event = UsageEvent.create(EventAction.tap, EventCategory.search)
        event.set(CommonEventData.search_term, query)
        event.set(CommonEventData.section_id, item.remoteid?.toString())
        event.set(CommonEventData.type, item.feedType)
        event.set("top_result", topResult)
        return event
    }

    // Ads: the value that stands for an ad in the usage events of the sections it leads to

    @JvmStatic
    fun getAdUsageValue(ad: Ad): String = "flint:${ad.ad_type ?: "unknown"}:${ad.ad_id}"

    @JvmStatic
    fun adUsageValue(ad: Ad): String = getAdUsageValue(ad)

    @JvmStatic
    fun getUsageType(ad: Ad): String = getAdUsageValue(ad)

    @JvmStatic
    fun describeAd(ad: Ad): String = "ad ${ad.ad_id} (${ad.ad_type}, ${if (ad.isNative()) "native" else "full page"})"

    // Education (onboarding) events

    @JvmStatic
    fun logEduShown(type: UsageEvent.EventDataType, method: Any?) {
        logEdu(EventAction.display, type, method)
    }

    @JvmStatic
    fun logEduTapped(type: UsageEvent.EventDataType, method: Any?) {
        logEdu(EventAction.tap, type, method)
    }

    @JvmStatic
    fun logEventData(type: UsageEvent.EventDataType, method: Any?) {
        logEdu(EventAction.display, type, method)
    }

    @JvmStatic
    fun logEventDataWithMethod(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData?) {
        logEdu(EventAction.tap, type, method)
    }

    /** A hint is shown; [firstLaunch] tells a new user's first session from later ones. */
    @JvmStatic
    fun startUsageEventFor(type: UsageEvent.EventDataType, firstLaunch: Boolean) {
        val event = UsageEvent.create(EventAction.hint, EventCategory.general)
        event.set(CommonEventData.type, type)
        event.set(CommonEventData.method, if (firstLaunch) UsageEvent.MethodEventData.new_user else UsageEvent.MethodEventData.existing_user)
        event.submit()
    }

    @JvmStatic
    fun logHintDismissed(type: UsageEvent.EventDataType, method: Any?) {
        logEdu(EventAction.hint_dismiss, type, method)
    }

    private fun logEdu(action: EventAction, type: UsageEvent.EventDataType, method: Any?) {
        val event = UsageEvent.create(action, EventCategory.general)
        event.set(CommonEventData.type, type)
        if (method != null) {
            event.set(CommonEventData.method, method)
        }
        event.submit()
    }
}
