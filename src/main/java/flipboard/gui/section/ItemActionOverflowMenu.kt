/*
 * Builds and shows a sheet of actions for one feed item in a section, plus nested sheets for
 * show-less and report choices. showOverflowMenu logs the tap, adds each action whose condition
 * the item, section and user meet, then shows the sheet. Each action's lambda runs only when that
 * action is picked. The more/less and report actions open further ActionSheet instances. Their
 * choices end in SocialHelper calls or in usage events built by the two companion loggers. The
 * class holds only read-only properties, so every handler reads the same section, item and navFrom
 * given at construction.
 */
package flipboard.gui.section

import android.content.DialogInterface
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.view.View
import com.flipboard.bottomsheet.commons.MenuSheetView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.Format
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.ActionSheet
import flipboard.util.ActionSheet.Companion.addActionFromResource
import flipboard.util.ActionSheet.Companion.addActionWithDefaults
import flipboard.util.FlipboardUtil
import flipboard.util.ImageSave
import flipboard.util.SocialHelper

/**
 * Overflow menu of actions for a feed item shown in a section.
 */
class ItemActionOverflowMenu(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val feedItem: FeedItem,
    private val navFrom: String
) {

    /**
     * Read only at the end of showOverflowMenu, where the table-of-contents action is added when
     * this is non-null.
     */
    private val menuSheetView: MenuSheetView? = null

    /**
     * The opening tap is logged with openNavFrom rather than the constructor's navFrom, while the
     * later events in this sheet use navFrom. The tap event is submitted before the type check, so
     * it is logged even when no sheet is shown because the item's type is null.
     */
    fun showOverflowMenu(openNavFrom: String) {
        val log = UsageHelper.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_item_overflow, section, feedItem, null)
        log.set(UsageEvent.CommonEventData.nav_from, openNavFrom)
        log.submit()
        // Show a sheet of options apropos this feed item.
        if (feedItem.type != null) {
            val actionSheet = ActionSheet.create(activity)
            // Like / unlike.
            if (feedItem.canLike) {
                // isLiked picks the label, icon and color together. The click runs the same
                // likeItem call in either state.
                val isLiked = feedItem.primaryItem.isLiked
                actionSheet.addActionFromResource(if (isLiked) R.string.unlike else R.string.like, 0, if (isLiked) R.drawable.action_sheet_liked else R.drawable.action_sheet_like, if (isLiked) R.color.action_liked_color else R.color.action_like_color, false, null, false, { SocialHelper.likeItem(feedItem, activity, section, navFrom) })
            }

            // Show more/less like this.
            actionSheet.addActionFromResource(R.string.more_less, 0, R.drawable.action_sheet_more_less, 0, false, null, false, {
                // Logs the tap on more/less before the submenu is built. Cancelling the submenu
                // later logs the same action again, with success 0.
                val log = UsageHelper.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, feedItem, null)
                log.set(UsageEvent.CommonEventData.nav_from, navFrom)
                log.submit()
                val submenu = ActionSheet.create(activity)
                submenu.addActionFromResource(R.string.more_about_this, 0, 0, 0, false, null, false,
                    { showLessOfThisItem() })
                val topics = feedItem.relatedTopics
                // Distinct by remoteId, since the root topic inserted at the top may also be one of the related topics.
                val rawTopics = mutableListOf<Reportable>()
                rawTopics += topics.map { Reportable(it.remoteid, it.title) }
                // The root topic goes to index 0, and distinctBy keeps the first entry for each
                // remoteId. So if a related topic shares the root's id, the root entry with the
                // section's title wins. Example: related [A, B] with root B gives [B, A], where B
                // carries the section title. A null displayTitle falls back to "…".
                section.meta.rootTopic?.let {
                    rawTopics.add(0, Reportable(it, section.displayTitle
                        ?: "…"))
                }
                val finalTopics = rawTopics.distinctBy(Reportable::remoteId)
                // The topics choice is left out only when there are no related topics and no root
                // topic.
                if (finalTopics.isNotEmpty()) {
                    submenu.addActionFromResource(R.string.more_about, 0, 0, 0, false, null, false,
                        { showLessOfTopics(finalTopics) })
                }
                // Source-based choices need a non-empty domain. The same check guards the mute
                // action further down, so showLessFromSource and muteSource are only reached with
                // a domain.
                if (!feedItem.sourceDomain.isNullOrEmpty()) {
                    submenu.addActionWithDefaults(Format.format(
                            activity.getString(R.string.more_from, feedItem.sourceDomain)
                        ), null,
                        0, 0, null, 0, false,
                        { showLessFromSource() })
                }
                submenu.addActionFromResource(R.string.report_problem, 0, 0, 0, false, null, false,
                    { showReportItemSubmenu() })
                // Cancelling the submenu is logged as tap_show_less with success 0. Picking a
                // choice logs through logShowLessEvent instead.
                submenu.setCancelListener(DialogInterface.OnCancelListener {
                    val log = UsageHelper.create(
                        UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less,
                        section, feedItem, null
                    )
                    log.set(UsageEvent.CommonEventData.success, 0)
                    log.set(UsageEvent.CommonEventData.nav_from, navFrom)
                    log.submit()
                })
                submenu.show()
                // A further tap_show_less event is submitted right after the submenu is shown,
                // without nav_from or success set.
                val submitLog = UsageHelper.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, feedItem, null)
                submitLog.submit()
            })

            // Share item.
            if (feedItem.canShareLink) {
                actionSheet.addActionFromResource(R.string.share_socially, 0, R.drawable.action_sheet_share, 0, false, null, true,
                    {
                        SocialHelper.shareFromDetail(activity, section, feedItem, navFrom) })
            }
            // Only show messenger action if we know it can share the URL
            if (feedItem.canShareUrl()) {
                actionSheet.addActionFromResource(R.string.share_to_messenger, 0, R.drawable.action_sheet_messenger, 0, false, null, true,
                    {
                        // When fromMessenger is set, the item goes back through the messenger
                        // proxy. Otherwise the general share sheet is shown instead.
                        if (FacebookMessengerProxy.fromMessenger) {
                            FacebookMessengerProxy.share(section, feedItem)
                        } else {
                            SocialHelper.showShareSheet(activity, feedItem, section, navFrom)
                        }
                    })
            }

            // View on web.
            actionSheet.addActionFromResource(R.string.view_web_version, 0, R.drawable.action_sheet_view_on_web, 0, false, null, false, {
                SocialHelper.openSourceUrl(activity, feedItem)
                // The page opens before the event is logged. This event passes feedItem.service
                // where most other events here pass null.
                UsageHelper.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, feedItem, feedItem.service)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
            })

            // Save image.
            if (feedItem.canSaveImage()) {
                actionSheet.addActionFromResource(R.string.save_image, 0, R.drawable.action_sheet_save_image, 0, false, null, true, {
                    ImageSave.saveImage(activity, feedItem, section)
                })
            }

            // Report item.
            actionSheet.addActionFromResource(R.string.report_problem, 0, R.drawable.action_sheet_report_problem, 0, false, null, false, {
                showReportItemSubmenu()
            })

            // Share to my cover.
            val isOwner = section.isOwnedBy(FlipboardManager.user)
            // The cover action needs a magazine target and either section ownership or authorship
            // of the item. Promote to cover also requires ownership.
            val isMine = feedItem.isAuthor(FlipboardManager.user)
            val target = FlipboardUtil.getMagazineTargetFor(section, feedItem)
            if ((isOwner || isMine) && target != null) {
                actionSheet.addActionFromResource(R.string.share_to_my_cover_alt, 0, R.drawable.action_sheet_share_to_my_cover, 0, false, null, false, {
                    SocialHelper.shareAsCover(activity, feedItem, section)
                })

                // Promote to cover - only in sections the user owns.
                if (isOwner) {
                    actionSheet.addActionFromResource(R.string.promote_to_cover, 0, R.drawable.action_sheet_promote_to_cover, 0, false, null, false, {
                        SocialHelper.promoteToCover(activity, feedItem, section, UsageEvent.MethodEventData.overflow_menu, navFrom)
                    })
                }
            }

            // Read later.
            SocialHelper.manager.user
            // Read later appears only in a standard build, and only when the user's subscription
            // service has a display name, which fills the save_to_x label. The null-safe check
            // also lets currentService be used without ?. inside the block.
            if (User.isStandardBuild()) {
                val currentService = FlipboardManager.user.subscriptionService
                if (currentService?.displayName() != null) {
                    actionSheet.addActionWithDefaults(Format.format(
                            activity.getString(R.string.save_to_x),
                            currentService.displayName()
                        ), icon = ContextCompat.getDrawable(activity, R.drawable.action_sheet_read_later),
                        onActionClickListener = {
                            SocialHelper.readLater(activity, feedItem)
                            UsageHelper.create(
                                UsageEvent.EventCategory.item,
                                UsageEvent.EventAction.read_later,
                                section, feedItem, feedItem.service
                            ).submit()
                        })
                }
            }

            // Mute source.
            if (!feedItem.sourceDomain.isNullOrEmpty()) {
                actionSheet.addActionFromResource(R.string.mute, 0, R.drawable.action_sheet_mute, 0, false, null, true, {
                    muteSource()
                })
            }

            // Inside run, this is the MenuSheetView. The click resets the peek translation to 0
            // before showing that view in the activity's bottom sheet.
            menuSheetView?.run {
                actionSheet.addActionFromResource(R.string.toc, 0, R.drawable.action_sheet_toc, 0, false, null, false,
                    {
                        activity.bottomSheetLayout.setPeekSheetTranslation(0f)
                        activity.bottomSheetLayout.showWithSheetView(this)
                        activity.onBottomSheetShown()
                    })
            }
            actionSheet.show()
        }
    }

    /**
     * Shows the submenu of reasons for reporting the item.
     */
    fun showReportItemSubmenu() {
        val usageEvent = UsageHelper.create(
            UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_report, section, feedItem,
            null
        )
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
        val submenu = ActionSheet.create(activity)
        submenu.addActionFromResource(R.string.offensive, 0, 0, 0, false, null, false,
            { reportItem("offensive", "offensive") })
        submenu.addActionFromResource(R.string.spam, 0, 0, 0, false, null, false,
            { reportItem("nsfw", "nsfw") })
        submenu.addActionFromResource(R.string.objectionable, 0, 0, 0, false, null, false,
            { reportItem("objectionable", "objectionable") })
        submenu.addActionFromResource(R.string.copyright_infringement, 0, 0, 0, false, null, false,
            {
                val flagSubmenu = ActionSheet.create(activity)
                flagSubmenu.addActionFromResource(R.string.original_content, 0, 0, 0, false, null, false,
                    { reportItem("dmca", "dmca") })
                flagSubmenu.addActionFromResource(R.string.flipboard_content, 0, 0, 0, false, null, false,
                    { reportItem("dmca", "flipboard-report") })
                flagSubmenu.setCancelListener(DialogInterface.OnCancelListener {
                    // this refers to the menu, since a Kotlin lambda has no receiver of its own.
                    // The same holds for every listener lambda in this class.
                    logReportEvent(
                        this,
                        false,
                        null,
                        navFrom
                    )
                })
                flagSubmenu.show()
            })
        submenu.addActionFromResource(R.string.intrusive_or_misleading_ads, 0, 0, 0, false, null, false,
            { reportItem("intrusiveads", "intrusive_ad") })
        submenu.setCancelListener(DialogInterface.OnCancelListener { logReportEvent(this, false, null, navFrom) })
        submenu.show()
    }

    /**
     * Shows the flag dialog with true as the fifth argument. It logs a report event with success 1
     * if the yes listener fires and 0 if the no listener fires, with usageType as target id.
     */
    fun reportItem(type: String, usageType: String) {
        val yesListener = View.OnClickListener { logReportEvent(this, true, usageType, navFrom) }
        val noListener = View.OnClickListener { logReportEvent(this, false, usageType, navFrom) }
        SocialHelper.Reporter.showFlagDialogWithCallbacks(activity, section, feedItem, type, true, yesListener, noListener)
    }

    /**
     * Works like reportItem but passes false as the fifth argument. On yes, it shows a
     * content_reported snackbar and opens url only once that snackbar is dismissed. The report
     * event is logged right away, before the dismissal.
     */
    fun reportItemWithUrl(type: String, usageType: String, url: String) {
        val yesListener = View.OnClickListener {
            FlipboardUtil.showSnackbar(activity.getContentView(), activity, R.string.content_reported, object : Snackbar.Callback() {
                override fun onDismissed(snackbar: Snackbar?, event: Int) {
                    FlipboardUtil.openUrlInDetailForResult(activity, url)
                }
            })
            logReportEvent(this, true, usageType, navFrom)
        }
        val noListener = View.OnClickListener { logReportEvent(this, false, usageType, navFrom) }
        SocialHelper.Reporter.showFlagDialogWithCallbacks(activity, section, feedItem, type, false, yesListener, noListener)
    }

    /**
     * The item choice passes a null target, so logShowLessEvent leaves target_id unset.
     */
    private fun showLessOfThisItem() {
        logShowLessEvent(this, true, "item", null, navFrom)
    }

    // Lets the user pick which of the topics to see less of.
    private fun showLessOfTopics(topics: List<Reportable>) {
        // Each topic gets its own action, whose click logs method topic with that topic's remoteId
        // as target.
        val topicSheet = ActionSheet.create(activity)
        for (topic in topics) {
            topicSheet.addActionWithDefaults(topic.title, null,
                0, 0, null, 0, false,
                { logShowLessEvent(this, true, "topic", topic.remoteId, navFrom) })
        }
        topicSheet.show()
    }

    private fun showLessFromSource() {
        // Only reached when sourceDomain is non-empty, so the domain is always recorded as
        // target_id here.
        logShowLessEvent(this, true, "source", feedItem.sourceDomain, navFrom)
    }

    /**
     * SocialHelper receives two listeners. The first logs success 1 and the second success 0, both
     * with method mute and the source domain as target.
     */
    private fun muteSource() {
        SocialHelper.muteSource(activity, feedItem,
            View.OnClickListener { logShowLessEvent(this, true, "mute", feedItem.sourceDomain, navFrom) },
            View.OnClickListener { logShowLessEvent(this, false, "mute", feedItem.sourceDomain, navFrom) })
    }

    companion object {
        /**
         * target_id is set even when targetId is null, unlike in logShowLessEvent.
         */
        private fun logReportEvent(menu: ItemActionOverflowMenu, success: Boolean, targetId: String?, navFrom: String?) {
            val event = UsageHelper.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.report, menu.section, menu.feedItem, null)
            event.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
            event.set(UsageEvent.CommonEventData.nav_from, navFrom)
            event.set(UsageEvent.CommonEventData.target_id, targetId)
            event.submit()
        }

        /**
         * Builds a show_less event by chaining set calls. target_id is added only when targetId is
         * neither null nor empty.
         */
        private fun logShowLessEvent(menu: ItemActionOverflowMenu, success: Boolean, method: String?,
                                     targetId: String?, navFrom: String?) {
            val event = UsageHelper.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.show_less, menu.section, menu.feedItem, null)
                .set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
                .set(UsageEvent.CommonEventData.method, method)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
            if (!targetId.isNullOrEmpty()) {
                event.set(UsageEvent.CommonEventData.target_id, targetId)
            }
            event.submit()
        }
    }

    /**
     * Pairs a topic's remote id with the title shown in the topic sheet. remoteId is the key used
     * to drop duplicates.
     */
    class Reportable(internal val remoteId: String, internal val title: String)
}
