/*
 * Splits a franchise item's children into page groups, each laid out with a section page template.
 * createGroups filters and unwraps the children, then calls getGroup repeatedly until no items
 * remain, attaching franchise metadata to each group it gets back. getGroup uses the first of
 * these that applies: a forced template, the numbered-section layout template, a one-item group
 * for albums and covers, findBestGroup's scored choice, or the default template. findBestGroup
 * scores every eligible template and lowers the score for template types used in recent groups. It
 * also adds the score of the best following group, recursing lookAheadCount levels, and takes out
 * of the caller's list any pagebox it places.
 */
package flipboard.gui.section

import android.content.res.Configuration
import flipboard.activities.FLPreferenceFragment
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.ItemUtil
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import kotlin.math.ceil
import kotlin.math.min

object Grouper {
    @JvmStatic
    val defaultTemplate: SectionPageTemplate = SectionPageTemplates.backupTemplate
    /**
     * Chosen once at object init: on tablets it depends on the allow_rtl resource, and on phones
     * it is defaultTemplate; getGroup uses it only for numbered sections.
     */
    private val layoutTemplate: SectionPageTemplate
    /**
     * Read on the first getGroup call and subtracted from each page height.
     */
    private val toolbarHeightDelegate = lazy { FlipboardApplication.instance.resources.getDimensionPixelSize(R.dimen.toolbar_height) }

    init {
        layoutTemplate = if (FlipboardApplication.instance.isTablet2) {
            if (FlipboardApplication.instance.resources.getBoolean(R.bool.allow_rtl)) {
                SectionPageTemplates.nytMostEmailedTemplate
            } else {
                SectionPageTemplates.doubleTeamTemplate
            }
        } else {
            defaultTemplate
        }
    }

    /**
     * Group up a bunch of FeedItems into a layout group and return a list of them.
     */
    fun createGroups(section: Section, franchiseItem: FeedItem, precedingGroups: List<Group>,
                     pageIndex: Int, height: Int): List<Group> {
        val result = ArrayList<Group>()
        // If the franchise has no children the list stays empty, the loop below never runs and an
        // empty result is returned.
        var items: MutableList<FeedItem> = ArrayList(franchiseItem.items?.size ?: 0)
        franchiseItem.items?.forEach { feedItem ->
            if (!FlipboardManager.user.shouldHideItem(feedItem)) {
                // In a likes group on the user's own profile, activity items are replaced by the
                // item they wrap, or kept as they are when unwrapping gives null.
                if ("likes" == franchiseItem.groupType
                        && feedItem.isActivityItem
                        && section.isFlipboardProfile
                        && section.isUserId(feedItem.userid)) {
                    items += ItemUtil.unwrapActivity(feedItem) ?: feedItem
                } else {
                    items += feedItem
                }
            }
            // Set on every child, including hidden ones.
            feedItem.parentGroup = franchiseItem
        }

        var index = 0
        while (!items.isEmpty()) {
            val group: Group?
            val groupRenderHints = franchiseItem.groupRenderHints
            // A threeUpCover hint puts all remaining items into one cover group, whatever their
            // count, which ends the loop.
            if (groupRenderHints != null && "threeUpCover" == groupRenderHints.preferredLayoutStyle) {
                group = Group(section,
                        SectionPageTemplates.homeFeedCoverSideBySideTemplate,
                        items,
                        null, true, pageIndex, height, true)
                items.clear()
            } else {
                // A fresh empty pagebox list means no pagebox is ever placed in franchise groups.
                val chosenGroupResult = getGroup(section, items, precedingGroups, pageboxes = ArrayList(), pageIndex = pageIndex, height = height, isFirstPage = true)
                group = chosenGroupResult.first
                val usedItems = chosenGroupResult.second
                // Removes the items that getGroup reports as used, so the next pass works on what
                // is left.
                items.removeAll(usedItems)
            }
            if (group != null) {
                val groupFranchiseMeta = GroupFranchiseMeta(franchiseItem)
                groupFranchiseMeta.title = franchiseItem.title
                val sectionLink = franchiseItem.sectionLinks?.firstOrNull()
                if (sectionLink != null) {
                    groupFranchiseMeta.remoteId = sectionLink.remoteid
                    groupFranchiseMeta.sectionLinkTitle = sectionLink.title
                }
                // Numbers this franchise's groups from 0.
                groupFranchiseMeta.pageIndex = index++
                group.setFranchiseMeta(groupFranchiseMeta)
                result.add(group)
            }
        }
        // The total is only known once the loop ends; for example, three groups get pageIndex 0, 1
        // and 2, and each gets pageCount 3.
        for (group in result) {
            group.franchiseMeta.pageCount = result.size
        }
        return result
    }

    /**
     * Return a group with the best layout for these items.
     */
    fun getGroup(section: Section, items: List<FeedItem>, precedingGroups: List<Group>,
                 pageboxes: MutableList<SidebarGroup>, pageIndex: Int, height: Int, isFirstPage: Boolean): Pair<Group?, List<FeedItem>> {
        // With no items there is no group and nothing is used.
        if (items.isEmpty()) {
            return Pair(null, emptyList())
        }
        // For example, a height of 1920 with a toolbar of 168 gives 1752.
        val desiredHeight = height - toolbarHeightDelegate.value
        val isPortrait = FlipboardApplication.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        /**
         * Flattens list type items.
         */
        fun flattenItems(group: Group): List<FeedItem> =
            group.items.flatMap { if (it.isType("list")) it.referredByItems ?: listOf() else listOf(it) }

        val groupTemplate = FLPreferenceFragment.forcedSectionTemplate
        var group: Group? = null
        // A forced template is used only when there are enough items for it, and the method
        // returns at once, so sortIndex is never assigned on this path.
        if (groupTemplate != null && groupTemplate.numberOfItems <= items.size) {
            group = Group(section, groupTemplate, items, null, isPortrait, pageIndex, desiredHeight, isFirstPage)
            return Pair(group, flattenItems(group))
        } else {
            if (section.meta.numbered) {
                group = Group(section, layoutTemplate, items,
                        null, isPortrait, pageIndex, desiredHeight, isFirstPage)
            } else {
                // see if the first item signals the group or not
                group = null
                val firstItem = items[0]
                // Albums and section covers get a one-item REGULAR group of their own.
                if (firstItem.isAlbum || firstItem.isSectionCover) {
                    group = Group(section, defaultTemplate, firstItem, Group.Type.REGULAR)
                }
                if (group == null) {
                    group = findBestGroup(section, items, precedingGroups, pageboxes, pageIndex, desiredHeight, isPortrait, lookAheadCount, isFirstPage)
                }
            }
            if (group != null) {
                // Scans backward to the most recent group with a positive sortIndex and continues
                // after its last item. For example, sortIndex 4 with 3 items gives 6, so the new
                // group gets 7. With no such group, the new group gets 1.
                var sortIndex = 0
                for (i in precedingGroups.indices.reversed()) {
                    if (sortIndex != 0) {
                        break
                    }
                    val preceidingGroup = precedingGroups[i]
                    if (preceidingGroup.sortIndex > 0) {
                        val numItems = if (preceidingGroup.items.size > 0) preceidingGroup.items.size - 1 else 0
                        sortIndex = preceidingGroup.sortIndex + numItems
                    }
                }
                group.sortIndex = sortIndex + 1
            }
        }
        // Reached when findBestGroup finds no template; the group gets a copy of all the items.
        if (group == null) {
            // backup
            group = Group(section, defaultTemplate, items.toList(), null, isPortrait, pageIndex, desiredHeight, isFirstPage)
        }
        val usedItems = flattenItems(group)

        // Logs each item's score, with the reasons that scoreItem writes into sb, and then the
        // group score.
        if (log.isEnabled) {
            // logging
            val width = AndroidUtil.getDisplayWidth()
            val page_height = AndroidUtil.getDisplayHeight()
            val areas = group.template.getAreas(isPortrait)
            log.debug("template %s - %s", group.template.name, group.template.description)
            for (i in 0..group.items.size - 1) {
                val sb = StringBuilder()
                val item = group.items[i]
                val score = Group.scoreItem(width, page_height, areas[i], section, item, isPortrait, sb)
                log.debug("item score, 0x%08x, %d, %s, %s, %s, %s", item.hashCode(), score, item.type, item.id, item.title, sb)
            }
            log.debug("group score, %d", group.score)
        }

        return Pair(group, usedItems)
    }


    private fun findBestGroup(section: Section, items: List<FeedItem>, precedingGroups: List<Group>,
                              pageboxes: MutableList<SidebarGroup>, pageIndex: Int, desiredHeight: Int,
                              isPortrait: Boolean, lookAheadCount: Int, isFirstPage: Boolean): Group? {
        val templates = ArrayList<SectionPageTemplate>()

        // For these services, cover templates are kept off the first page, and on tablets the
        // default template is dropped altogether.
        val noCoverTemplates = section.contentServiceName == "nytimes" || section.contentServiceName == "ft"
        val noTrackerTemplates = noCoverTemplates && FlipboardApplication.instance.isTablet2
        for (template in FlipboardApplication.instance.availableTemplates) {
            // The first-page check applies only when no groups precede this one.
            if ((precedingGroups.isEmpty() && !template.isAllowedAsFirstPage(noCoverTemplates)) ||
                    (noTrackerTemplates && template == defaultTemplate)) {
                continue

            }
            templates.add(template)
        }

        // The position of this group, compared against each pagebox's pageIndex.
        val sortIndex = precedingGroups.size

        // If the item matches the pagebox index, go ahead and return the pagebox item
        var pageboxItem: SidebarGroup? = null
        var isPageboxEdu = false
        val pageboxesIterator = pageboxes.iterator()
        // Takes the first inline pagebox that is due at or before this position and that has items
        // or is an EDU module.
        while (pageboxItem == null && pageboxesIterator.hasNext()) {
            val sidebarItem = pageboxesIterator.next()
            sidebarItem.getPageboxHints()?.let { hints ->
                val pageIndex = hints.pageIndex
                if (pageIndex <= sortIndex && sidebarItem.showInline) {
                    isPageboxEdu = SidebarGroup.RenderHints.EDU_MODULES.contains(hints.type)
                    if (!sidebarItem.hasItems() && !isPageboxEdu) {
                        // do nothing
                    } else {
                        pageboxItem = sidebarItem
                    }
                }
            }
        }
        val pageboxGroup = pageboxItem
        // An EDU pagebox becomes its own group without any template scoring.
        if (pageboxGroup != null && isPageboxEdu) {
            // if we are at the one from the pagebox use it
            return Group(section, pageboxGroup).also { pageboxes.remove(pageboxGroup) }
        }

        // Now compute best template
        var bestGroup: Group? = null
        // Indexed by how many groups back a match lies. Because the loop stops when offset equals
        // the array size, a phone uses only 50, 15 and 5 for the last three groups.
        val scorePenalties: IntArray
        if (FlipboardApplication.instance.isTablet2) {
            scorePenalties = intArrayOf(500, 100, 120, 400, 10)
        } else {
            scorePenalties = intArrayOf(50, 15, 5, 5)
        }

        for (template in templates) {
            val maxItemCount = template.numberOfItems
            if (maxItemCount > items.size) {
                continue
            }
            if (template.maxFrequency > 0.0f) {
                // remove templates used too often
                val pastGroupCount = min(ceil((1 / template.maxFrequency).toDouble()).toInt(), precedingGroups.size - 1)
                var foundSameTemplate = false
                for (pastGroupIndex in precedingGroups.size - 1 downTo precedingGroups.size - pastGroupCount + 1) {
                    val pastGroup = precedingGroups[pastGroupIndex]
                    if (pastGroup.template == template) {
                        foundSameTemplate = true
                        break
                    }
                }
                if (foundSameTemplate) {
                    continue
                }
            }
            // A non-EDU pagebox, if one was found, is passed to every candidate.
            val g = Group(section, template, items, pageboxGroup, isPortrait, pageIndex, desiredHeight, isFirstPage)

            // Penalize for reusing layouts too quickly
            for (i in precedingGroups.indices.reversed()) {
                val preceding = precedingGroups[i]
                val offset = (precedingGroups.size - i)
                if (offset == scorePenalties.size) {
                    break
                }
                for (newType in template.types) {
                    for (oldType in preceding.template.types) {
                        if (newType == oldType) {
                            // The penalty is split across the template's types and applies once
                            // per matching pair. For example, on a phone, a two-type template
                            // sharing one type with the previous group loses 50/2 = 25.
                            val penalty = scorePenalties[offset - 1] / template.types.size
                            g.score -= penalty
                        }
                    }
                }
            }

            // Look ahead: add the score of the best following group
            if (lookAheadCount > 0) {
                log.debug("Looking ahead %s groups", lookAheadCount)
                // Works on copies of the items, groups and pageboxes, so the caller's lists stay
                // unchanged while the next group is simulated.
                val itemsWithout = ArrayList(items)
                itemsWithout.removeAll(g.items)
                val groupsWithG = ArrayList(precedingGroups)
                groupsWithG.add(g)
                val pageboxesWithoutG = ArrayList(pageboxes)
                g.pagebox?.let { pageboxesWithoutG.remove(it) }
                val bestGroupIfG = findBestGroup(section, itemsWithout, groupsWithG, pageboxesWithoutG,
                        pageIndex, desiredHeight, isPortrait, lookAheadCount - 1, isFirstPage)
                log.debug("Score without looking ahead: %s", g.score)
                if (bestGroupIfG != null) {
                    g.score = g.score + bestGroupIfG.score
                    log.debug("Score after looking ahead: %s", g.score)
                } else {
                    log.debug("Nothing to look ahead to")
                }
            }

            // A strict comparison keeps the earlier template on a tie.
            if (bestGroup == null || bestGroup.score < g.score) {
                bestGroup = g
            }
        }
        // Removed so that the same pagebox is not placed again on a later page.
        if (pageboxGroup != null) {
            pageboxes.remove(pageboxGroup)
        }
        return bestGroup
    }

    fun favoriteCoverGroup(): Group = Group(Group.Type.FAVORITE_COVER)

    fun loadingGroup(): Group = Group(Group.Type.LOADING)

    fun noContentGroup(): Group = Group(Group.Type.NO_CONTENT)

    /**
     * Builds a placeholder image item carrying the section's service name and pairs it with the ad
     * in a default-template group.
     */
    fun adGroup(section: Section, ad: FLAdManager.AdAsset): Group {
        val item = FeedItem()
        item.type = "image"
        item.service = section.getServiceName()
        return Group(section, defaultTemplate, item, ad)
    }
}
