/*
 * Turns a section's list of page groups into the page views shown by a flip container. For each
 * group it picks a loading, ad, cover or regular page, and for each item in a group it picks a
 * matching item view. The pager calls instantiateItem, which builds the page through
 * createPageForGroup, fits a masthead toolbar onto the page header and adds the page to the
 * container. destroyItem removes the page and hands its toolbar back to a pool that later
 * instantiateItem calls draw from. createPageForGroup settles page-wide flags such as full bleed
 * item by item, while createItemView picks the view class for one item and recurses for items that
 * wrap another item.
 */
package flipboard.gui.section

import android.content.res.Configuration
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.util.ArrayMap
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.flip.FlipAdapter
import flipboard.flip.FlipView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextIntf
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.board.createSectionCover
import flipboard.gui.section.cover.SectionCover
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.BigCaptionItemView
import flipboard.gui.section.item.EducationModuleView
import flipboard.gui.section.item.GenericSectionItemView
import flipboard.gui.section.item.GenericSuggestedFollowItemView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.InlineVideoItemView
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.PostItemPhone
import flipboard.gui.section.item.PostItemTablet
import flipboard.gui.section.item.PostItemViewNarrow
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.SectionViewHolder
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.StoryBoardCarousel
import flipboard.gui.section.item.VideoAdItemView
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import flipboard.service.ItemUtil
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.audio.FLAudioManager
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.ColorFilterUtil
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.Reuse
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import flipboard.util.FlipboardUtil
import flipboard.util.Load
import flipboard.util.Log
import flipboard.util.SocialHelper

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the listeners and flags handed to every page it builds. itemDisplayedCounter is one shared
 * counter given to each regular page, and hideSectionTitle, showFollowButton and
 * openedFromThirdParty apply to all pages alike.
 */
class SectionViewAdapter(
        private val activity: FlipboardActivity,
        private val section: Section,
        private val itemDisplayedCounter: AtomicInteger,
        private val onClickListener: View.OnClickListener,
        private val onLongClickListener: View.OnLongClickListener,
        private val menuItemClickListener: Toolbar.OnMenuItemClickListener,
        private val mastheadClickListener: View.OnClickListener,
        private val navFrom: String,
        private val hideSectionTitle: Boolean,
        private val showFollowButton: Boolean,
        private val openedFromThirdParty: Boolean
) : FlipAdapter() {
    /**
     * Pages are addressed by index into this list. getItemPosition looks groups up by equality, so
     * after the list is replaced it can tell which existing pages still have a group.
     */
    var groups = emptyList<Group>()

    /**
     * Pool of detached FLToolbar instances. destroyItem fills it and instantiateItem drains it,
     * and a pooled toolbar is only taken for a page that needs the same inversion.
     */
    private val toolbarReuse = Reuse()

    override fun getCount(): Int {
        return groups.size
    }

    /**
     * Regular pages are found by their group. Any other object, such as the cover page built for a
     * FAVORITE_COVER group, maps to the first group of that type. A group that is no longer in
     * groups gives -1, which becomes POSITION_NONE.
     */
    override fun getItemPosition(obj: Any): Int {
        var index = if (obj !is SectionPage) {
            groups.indexOfFirst { it.type == Group.Type.FAVORITE_COVER }
        } else {
            groups.indexOf(obj.group)
        }
        if (index < 0) {
            index = PagerAdapter.POSITION_NONE
        }
        return index
    }

    /**
     * Returns the page view itself, which isViewFromObject compares by identity. Cover pages reach
     * the FlipView through addPage, while every other page is added with addView at the end.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val group = groups[position]
        // Written before the page is built because createPageForGroup reads highlighted to decide
        // whether item headers are opaque.
        group.highlighted = !hideSectionTitle

        // Cover groups return here and skip all of the header and toolbar setup below.
        if (group.type == Group.Type.FAVORITE_COVER) {
            return createSectionCover(activity, container as FlipView, section).apply {
                (container as FlipView).addPage(this, false)
            }
        }

        val pageView = createPageForGroup(activity, section, group, itemDisplayedCounter, onClickListener, onLongClickListener, navFrom)
        // Only the first page of a topic, or of a section showing a profile cover, gets the cover
        // layout, and topics win when both apply. Both force a non-transparent header and
        // non-inverted colors, which later steers the divider and toolbar choices.
        if (position == 0) {
            if (section.isTopic) {
                pageView.applyCoverLayout()
                pageView.hasCoverHeader = true
                pageView.topicCoverPage = true
                pageView.transparentHeader = false
                pageView.applyInverted(false)
            } else if (section.shouldShowProfileCover()) {
                pageView.applyCoverLayout()
                pageView.hasCoverHeader = true
                pageView.showProfileHeader = true
                pageView.profileCoverPage = true
                pageView.transparentHeader = false
                pageView.applyInverted(false)
            }
        }
        pageView.setIsOpenedFromThirdParty(openedFromThirdParty)
        // The tablet pageboxList more button reads the page's mastheadClickListener at click time,
        // so it picks up this value even though the page was built before this assignment.
        pageView.mastheadClickListener = mastheadClickListener

        val pageHeaderView = pageView.headerView
        if (pageHeaderView != null) {
            // Kept in an AtomicReference so the franchise branch can change it and the title
            // observer created below can read the final value. Example: a transparent full-bleed
            // header with the preference off gives false, so the divider stays visible.
            val hideDivider = AtomicReference<Boolean?>(pageView.profileCoverPage || (!pageView.transparentHeader && pageView.fullBleed) || FlipboardManager.getSharedPrefs().getBoolean("pref_key_hide_fullbleed_dividers", false))
            val citationTitle = pageView.group.franchiseMeta?.title?.toUpperCase()
            // The toolbar is inverted when the page forces it, or when a transparent header sits
            // on a page without a cover header.
            val invertToolbar = AtomicReference<Boolean?>(pageView.forceInvertedToolbar || (pageView.transparentHeader && !pageView.hasCoverHeader))

            // Only the first matching case runs: topic header, then profile header, then franchise
            // header. Otherwise an inverted toolbar gets a background, but only on a page without
            // a cover header or a header background of its own.
            when {
                pageView.topicCoverPage -> pageHeaderView.addTopicHeader(pageView.section)
                pageView.showProfileHeader -> pageHeaderView.addProfileHeader(pageView.section)
                // A franchise header always shows the divider and inverts the toolbar, overriding
                // both values computed above. The new inversion also decides which pooled or
                // inflated toolbar is used below.
                !JavaUtil.isBlank(citationTitle) -> {
                    val meta = pageView.group.franchiseMeta!!
                    pageHeaderView.addFranchiseHeader(
                            citationTitle,
                            meta.title,
                            pageView.section.tocSection.remoteid,
                            meta.subtitle,
                            meta.item.groupRenderHints,
                            meta.item.reason?.text,
                            meta.item
                    )
                    hideDivider.set(false)
                    invertToolbar.set(true)
                }
                invertToolbar.get() == true && !pageView.hasCoverHeader && !pageView.hasHeaderBackground -> pageHeaderView.setBackgroundResource(R.drawable.toc_cover_background)
            }

            val user = FlipboardManager.instance.user

            run {
                // Take a pooled toolbar with the same inversion, or inflate and configure a new one.
                val pool = toolbarReuse.pool
                // A toolbar matches when its isInverted equals the wanted value. A pooled match is
                // used as it is, because the also block below runs only for a newly inflated
                // toolbar. So menu, title text and follow button setup happen once per inflated
                // toolbar, while the code after the block runs for both kinds.
                val toolbar = pool.indexOfFirst { (it as FLToolbar).isInverted == invertToolbar.get() }.let { existingIndex ->
                    if (existingIndex >= 0) pool.removeAt(existingIndex) as FLToolbar else null
                } ?: (LayoutInflater.from(pageView.context).inflate(if (invertToolbar.get() == true) R.layout.masthead_toolbar_inverted else R.layout.masthead_toolbar_default, pageView, false) as FLToolbar).also {
                    // Assigned at once so the header holds the toolbar while it is configured. It
                    // is assigned again after setup, which also covers pooled toolbars.
                    pageHeaderView.toolbar = it

                    it.addMenuItemClickListener(menuItemClickListener)
                    // Menu entries exist only in standard builds. Settings shows on tablets, now
                    // playing only while audio is playing, and add to magazine only for the TOC
                    // root screen style. Cover controls and hide start hidden.
                    if (User.isStandardBuild()) {
                        it.inflateMenu(R.menu.section_toolbar)
                        it.setMenuItemVisible(R.id.menu_item_section_settings, FlipboardApplication.getInstance().isTablet)
                        it.setMenuItemVisible(R.id.menu_item_now_playing, FLAudioManager.instance != null && FLAudioManager.instance.isPlaying())
                        it.setMenuItemVisible(R.id.menu_item_add_to_magazine, FlipboardManager.getRootScreenStyle() == FlipboardManager.RootScreenStyle.TOC)
                        it.setMenuItemVisible(R.id.menu_item_cover_controls, false)
                        it.setMenuItemVisible(R.id.menu_item_hide, false)

                        // Keyed by the hash of each link title, the same title passed to
                        // addMenuItem, so two links with one title keep only the later URL. The
                        // extra click listener is only added when at least one link exists.
                        val webLinkMenuMap = ArrayMap<Int, String>()
                        for (webLink in user.getWebLinks(pageView.section.contentServiceName)) {
                            it.addMenuItem(webLink.title)
                            webLinkMenuMap.put(webLink.title.hashCode(), webLink.url)
                        }
                        if (!webLinkMenuMap.isEmpty()) {
                            it.addMenuItemClickListener(WebLinkMenuItemClickListener(pageView, webLinkMenuMap))
                        }
                    }
                    it.setCustomTitleView(R.layout.ncs_toolbar_title_and_follow_button)
                    FLToolbar.doNothing()

                    // The profile link entry shows only for PROFILE_COVER groups whose section
                    // meta has a profile link. A missing link is logged as an unwanted event and
                    // the entry stays hidden.
                    var showProfileLinkItem = false
                    if (pageView.group.type == Group.Type.PROFILE_COVER) {
                        if (pageView.section.meta.profileSectionLink != null) {
                            showProfileLinkItem = true
                        } else {
                            FlipboardUsageManager.logEvent(UsageEvent.EventAction.unwanted, "profile_has_null_profile_section_link")
                        }
                    }
                    it.setMenuItemVisible(R.id.menu_item_profile_link, showProfileLinkItem)

                    // Shown on profiles other than the current user's own.
                    val profileSection = pageView.section
                    // A null or "0" uid never matches the profile's userid, so such a user sees
                    // the action on every Flipboard profile, including personal ones.
                    val showProfileActionItem = profileSection.isFlipboardProfile && !(profileSection.isPersonalProfile && FlipboardManager.instance.user.uid.let { uid ->
                        uid != null && uid != "0" && uid == profileSection.tocSection.userid
                    })
                    it.setMenuItemVisible(R.id.menu_item_profile_action, showProfileActionItem)
                    // The title uses the block or unblock wording depending on the section's
                    // isBlocked state when the toolbar is set up, formatted with the display
                    // title.
                    it.setMenuItemTitle(R.id.menu_item_profile_action, pageView.context.getString(if (pageView.section.isBlocked) R.string.unblock_user_format else R.string.block_user_format, pageView.section.getDisplayTitle()))

                    // This visibility is overridden further down for every toolbar, where
                    // showFollowButton is also taken into account.
                    if (pageView.section.isEditableBy(user)) {
                        it.bindFollowButton(pageView.section, pageView.navFrom)
                    } else {
                        it.setFollowButtonVisibility(View.GONE)
                    }
                    it.configure(true, pageView.plainTitle, null)
                    // In standard builds, the shop entry is hidden only when the section meta has
                    // no checkout URL.
                    if (User.isStandardBuild() && pageView.section.meta.ecommerceCheckoutURL == null) {
                        it.setMenuItemVisible(R.id.menu_item_shop, false)
                    }
                    val densityLabel = SettingsDensityActivity.getDensityLabel(pageView.section.density, true)
                    it.setMenuItemTitle(R.id.menu_item_density, FlipboardManager.getAppContext().getString(R.string.prominence_title) + ": " + densityLabel)
                }

                // Cover controls depend on the first item being a section cover. first() throws on
                // an empty list, so any group reaching this point must hold at least one item.
                val showControlButtons = pageView.group.items.first().isSectionCover
                toolbar.setMenuItemVisible(R.id.menu_item_cover_controls, showControlButtons && pageView.section.isPublicMagazine)

                // The magazine configuration entry needs both a section cover first item and a
                // magazine the user owns.
                val showConfigureMagazineItem = pageView.section.isMagazine && pageView.section.isOwnedBy(user)
                toolbar.setMenuItemVisible(R.id.menu_item_configure_magazine, showControlButtons && showConfigureMagazineItem)

                // Because this requires showConfigureMagazineItem to be false, the category entry
                // and the magazine entry are never visible together.
                val showConfigureCategoryItem = !showConfigureMagazineItem && user.isContributedSection(pageView.section)
                toolbar.setMenuItemVisible(R.id.menu_item_configure_category, showControlButtons && showConfigureCategoryItem)

                // Unlike the two entries above, the topic entry does not need a section cover
                // first item. It shows for magazines the user owns or has in their magazine list.
                toolbar.setMenuItemVisible(R.id.menu_item_configure_topic, pageView.section.isMagazine && (pageView.section.isOwnedBy(user) || user.findMagazine(pageView.section.tocSection.remoteid) != null))

                // Private toc sections hide the post entry.
                toolbar.setMenuItemVisible(R.id.menu_item_post, !pageView.section.tocSection._private)

                // Plain titles only get the visibility change. The masthead logo, title text and
                // info button are set up only when plainTitle is false.
                toolbar.titleView?.let {
                    it.visibility = if (pageView.titleHidden) View.GONE else View.VISIBLE
                    if (!pageView.plainTitle) {
                        it.setOnClickListener(mastheadClickListener)
                        val inlineTitlePromptTextView = it.findViewById<View>(R.id.title) as FLTextIntf
                        // The light logo is used on inverted toolbars and the dark one otherwise.
                        // Without a logo that has a valid URL, the text title is shown instead.
                        val mastheadLogo = if (invertToolbar.get() == true) pageView.section.meta.mastheadLogoLight else pageView.section.meta.mastheadLogoDark
                        if (mastheadLogo != null && mastheadLogo.hasValidUrl()) {
                            // display masthead
                            val mastheadImageView = it.requireViewById<FLMediaView>(R.id.inline_masthead)
                            val loader = Load.createLoader(it.context)
                            loader.loadImage(mastheadLogo).intoMediaView(mastheadImageView)
                            mastheadImageView.visibility = View.VISIBLE
                            inlineTitlePromptTextView.setVisibility(View.GONE)
                        } else {
                            // display title only
                            inlineTitlePromptTextView.setText(pageView.section.getDisplayTitle())
                            // An observer already on the page is kept. A new one captures the
                            // title view, the two AtomicReference flags and the user, so it sees
                            // later changes to those flags.
                            if (pageView.observer == null) {
                                pageView.observer = SectionPageApplyHeaderInlinedApplyLambda1(inlineTitlePromptTextView, pageView, mastheadClickListener, invertToolbar, hideDivider, showFollowButton, user)
                            }
                            // Light gray text on inverted toolbars, dark gray otherwise, to
                            // contrast with the header behind it.
                            val colorResourceId = if (invertToolbar.get() == true) R.color.light_gray_d else R.color.dark_gray_d
                            val textColor = ContextCompat.getColor(it.context, colorResourceId)
                            inlineTitlePromptTextView.setTextColor(textColor)
                        }

                        val magazineInfoButton = it.requireViewById<ImageView>(R.id.magazine_info_button)
                        if (pageView.section.isCoverStories) {
                            // hide magazine info button
                            magazineInfoButton.visibility = View.GONE
                        } else {
                            // show magazine info button
                            val buttonResource = ResourcesCompat.getDrawable(it.resources, R.drawable.info_button_s, null)!!.mutate()
                            val groupColorFilter = ColorFilterUtil.tint(buttonResource, if (invertToolbar.get() == true) Color.WHITE else Color.BLACK)
                            magazineInfoButton.setImageDrawable(groupColorFilter)
                            magazineInfoButton.setOnClickListener(TitleClickForwardingListener(it))
                        }
                    }
                }

                // The divider is enabled unless hideDivider ended up true, and a null value counts
                // as shown.
                toolbar.setDividerEnabled(hideDivider.get() != true)
                // Applied to every toolbar, pooled or new: the follow button is visible only when
                // the adapter allows follow buttons and the section is editable by the user.
                toolbar.setFollowButtonVisibility(if (showFollowButton && pageView.section.isEditableBy(user)) View.VISIBLE else View.GONE)
                pageHeaderView.toolbar = toolbar
            }
        }

        // Items are refreshed before the page is attached to the container.
        pageView.refreshItems()
        container.addView(pageView)
        return pageView
    }

    /**
     * The toolbar is detached from its header before pooling, because a view that still has a
     * parent cannot be added to another one. Pages that are not SectionPage instances are removed
     * without recycling anything.
     */
    override fun destroyItem(container: ViewGroup, obj: Any) {
        container.removeView(obj as ViewGroup)

        // Recycle the page's toolbar, if there is one.
        (obj as? SectionPage)?.headerView?.toolbar?.let { toolbar ->
            (toolbar.parent as ViewGroup?)?.removeView(toolbar)
            toolbarReuse.release(toolbar)
        }
    }

    /**
     * instantiateItem returns the page view itself, so a reference comparison is enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    companion object {
        @JvmStatic
        fun createPageForGroup(activity: FlipboardActivity, section: Section, group: Group, itemDisplayedCounter: AtomicInteger, onClickListener: View.OnClickListener, onLongClickListener: View.OnLongClickListener, navFrom: String): SectionPage {
            FlipboardUtil.checkUIThread("SectionViewAdapter.getPageForGroup")
            // Cases are tried in order. No-content and loading groups get a LoadingPage, and a
            // group with an ad asset gets a full-bleed ad page holding one AdItemView. Every other
            // group gets a SectionPage filled item by item.
            return when {
                group.type === Group.Type.NO_CONTENT -> {
                    LoadingPage(activity, section, navFrom).apply { setNoContent() }
                }
                group.type === Group.Type.LOADING -> {
                    LoadingPage(activity, section, navFrom)
                }
                group.adAsset != null -> {
                    val ad = group.adAsset.ad
                    val adPage = SectionAdPage(activity, group, section, navFrom, ad)
                    val adItemView = View.inflate(activity, R.layout.ad_view, null) as AdItemView
                    adItemView.bindAd(section, group.adAsset, "layout")
                    adItemView.setVideoInfo(adPage.ad)
                    adPage.addItemViewHolder(adItemView)
                    adPage.fullBleed = true
                    adPage
                }
                else -> {
                    val sectionPage = SectionPage(activity, group, section, navFrom)
                    sectionPage.setItemDisplayedCounter(itemDisplayedCounter)
                    var isTablet = false

                    // These page-wide flags mark groups whose items all share one type. Only an
                    // image-only group on a tablet passes true to applyInverted, and the inversion
                    // it returns goes into every item's flags.
                    if (group.isAllOfType("image")) {
                        sectionPage.imagePage = true
                        isTablet = FlipboardApplication.getInstance().isTablet
                    } else if (group.isAllOfType("video")) {
                        sectionPage.videoPage = true
                    } else if (group.isAllOfType("section")) {
                        sectionPage.sectionTilePage = true
                    } else if (group.isAllOfType("audio")) {
                        sectionPage.audioPage = true
                    }

                    val isInverted = sectionPage.applyInverted(isTablet)

                    val orientationIsPortrait = FlipboardApplication.getInstance().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                    // Each item is matched to the template area at the same index, so the template
                    // must supply at least as many areas for the current orientation as the group
                    // has items.
                    for (i in group.items.indices) {
                        var item = group.items[i] as FeedItem
                        var type = item.type
                        // Unknown or missing types are logged. The item is swapped for its first
                        // referring item when there is one, and its type is treated as "status".
                        // That type only steers the full-bleed checks below, because
                        // createItemView picks views from the item's own properties.
                        if (type == null || !ItemUtil.allItemTypes.contains(type.toLowerCase())) {
                            FlipboardUsageManager.logEvent(UsageEvent.EventAction.unwanted, "unknown_item_in_group")
                            Log.main.warn("Not sure what kind of item %s is!", item)
                            item = item.referredByItems?.getOrNull(0) ?: item
                            type = "status"
                        }
                        val area = group.template.getAreas(orientationIsPortrait)[i]
                        // Full bleed comes from the area's flag for the current orientation.
                        val fullBleed = orientationIsPortrait && area.fullBleedPortrait || !orientationIsPortrait && area.fullBleedLandscape
                        val isFranchise = group.franchiseMeta != null
                        val onCoverStories = section.isCoverStories && FlipboardApplication.getInstance().isPhone
                        val isTopic = section.isTopic
                        // Franchise groups, cover stories on phones and topics never fill the
                        // bleed, whatever the area allows.
                        val canFillBleed = fullBleed && !isFranchise && !onCoverStories && !isTopic
                        val hasExcerpt = !item.strippedExcerptText.isNullOrEmpty()
                        val hasTitle = !item.title.isNullOrEmpty()

                        var view: SectionViewHolder? = null

                        val inflater = LayoutInflater.from(activity)

                        // A pagebox item's view depends on the group's pagebox hints, not on the
                        // item itself. A hint type not listed here leaves view null, so the item
                        // adds nothing to the page.
                        if (type == "pagebox") {
                            val pageboxHints = group.pagebox.pageboxHints
                            val phone = FlipboardApplication.getInstance().isPhone
                            when (pageboxHints.type) {
                                "pageboxSuggestedFollows", "recommendedMagmakers" -> {
                                    view = View.inflate(activity, R.layout.pagebox_suggested_carousel, null) as GenericSuggestedFollowItemView
                                }
                                "pageboxFindFriends", "pageboxCreateAccount", "pageboxAddService", "pageboxCompleteProfile" -> {
                                    view = EducationModuleView(activity)
                                }
                                "pageboxCarousel" -> {
                                    val carousel = View.inflate(activity, R.layout.pagebox_carousel, null) as PageboxPaginatedCarousel
                                    sectionPage.fullBleed = true
                                    carousel.bind(section, null)
                                    view = carousel
                                }
                                "pageboxGrid" -> {
                                    view = View.inflate(activity, R.layout.pagebox_grid, null) as PageboxGrid
                                }
                                "pageboxList" -> {
                                    if (phone) {
                                        view = View.inflate(activity, R.layout.pagebox_suggested_carousel, null) as GenericSuggestedFollowItemView
                                    } else {
                                        val list = View.inflate(activity, R.layout.pagebox_list, null) as PageboxList
                                        // The page's mastheadClickListener is read on each click,
                                        // so a listener assigned after this page is built is still
                                        // used.
                                        list.moreButton.setOnClickListener(object : View.OnClickListener {
                                            override fun onClick(v: View) {
                                                sectionPage.mastheadClickListener?.onClick(v)
                                            }
                                        })
                                        view = list
                                    }
                                    // pageboxList fills the bleed on phones and turns it off on
                                    // tablets.
                                    sectionPage.fullBleed = phone
                                }
                            }
                        } else {
                            // Example: a group with sortIndex 20 gives its third item (i = 2) the
                            // position 22, which numbered posts display.
                            val sortIndex = group.sortIndex + i
                            // highlighted was set by instantiateItem just before this call. A
                            // highlighted or franchise group gives every item an opaque header,
                            // which blocks full bleed inside createItemView.
                            val hasOpaqueHeader = isFranchise || group.highlighted
                            val numberOfItems = group.template.numberOfItems
                            val viewFlags = ItemViewFlags(area, isInverted, hasOpaqueHeader, sortIndex, numberOfItems, i)
                            view = createItemView(inflater, sectionPage, section, group, item, viewFlags, onClickListener, onLongClickListener, false)
                            val phone = FlipboardApplication.getInstance().isPhone
                            val captionItem = item.captionItem
                            // sectionPage.fullBleed is a single flag for the whole page, so each
                            // item can change it. Most branches only set it to true, a caption
                            // item sets it false, and a section item writes its result either way,
                            // so the last item that writes decides.
                            if (captionItem != null) {
                                sectionPage.fullBleed = false
                            } else if (type == "image" ||
                                    type == "post" && !hasExcerpt && !hasTitle && item.availableImage != null || type == "video") {
                                // Phones only, when the item's image matches the area's aspect
                                // ratio and the area may fill the bleed.
                                if (!FlipboardApplication.getInstance().isTablet && ImageItemViewPhone.matchesAspectRatio(item, area.getWidth(orientationIsPortrait), area.getHeight(orientationIsPortrait)) && canFillBleed) {
                                    sectionPage.fullBleed = true
                                }
                            } else if (type == "post" || type == "promotedAction") {
                                if (!section.meta.numbered) {
                                    // Numbered sections skip this branch entirely. Gallery-like
                                    // posts (12 or more images on a single-area template) and
                                    // captioned posts never set full bleed.
                                    var reduceFullBleed = item.imageCount >= 12 && group.template.areas.size == 1
                                    reduceFullBleed = reduceFullBleed || item.captionItem != null
                                    if (canFillBleed && item.canShowFullBleedImage(area.getWidth(orientationIsPortrait), area.getHeight(orientationIsPortrait))
                                            && !reduceFullBleed) {
                                        sectionPage.fullBleed = true
                                    }
                                }
                            } else if (item.isAlbum) {
                                val albumItems = item.items
                                // An album with at least one entry, as the first and only item in
                                // the group, gets full margins instead of full bleed.
                                if (albumItems != null && albumItems.isNotEmpty() && i == 0 && group.items.size == 1) {
                                    sectionPage.fullMargin = true
                                }
                            } else if (type == "audio") {
                                if (!FlipboardApplication.getInstance().isTablet && canFillBleed) {
                                    sectionPage.fullBleed = true
                                }
                            } else if (type == "section") {
                                val fillBleed = if (phone) canFillBleed else false
                                sectionPage.fullBleed = fillBleed
                            } else if (type == "sectionCover") {
                                // A section cover item inverts the page and switches it to the
                                // cover layout; fullBleed follows canFillBleed.
                                sectionPage.applyInverted(true)
                                sectionPage.fullBleed = canFillBleed
                                sectionPage.applyCoverLayout()
                            } else if (item.isPromotedVideo && group.template.numberOfItems == 1) {
                                // A promoted video on a one-item template colors the header from
                                // its hex background color.
                                sectionPage.setHeaderBackground(ColorFilterUtil.parseHexColor(item.backgroundColor))
                            }
                        }

                        if (view != null) {
                            // Muted items get an extended_share view in place of the one just
                            // built.
                            view = if (Section.isMuted(item)) {
                                GenericSectionItemView(activity, sectionPage, R.layout.extended_share)
                            } else {
                                view
                            }
                            view.getView().setOnClickListener(onClickListener)
                            view.getView().setOnLongClickListener(onLongClickListener)
                            val itemView = view.getView()
                            // Action 0 reads the FeedItem from the view's tag at click time, so
                            // the tag must hold a FeedItem by then or the cast throws.
                            view.setActionClickListener(0, object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    val item = itemView.tag as FeedItem
                                    SocialHelper.flipToShare(activity, itemView, section, item, "layout")
                                }
                            })
                            sectionPage.addItemViewHolder(view)
                        }
                    }
                    sectionPage
                }
            }
        }

        /**
         * Picks and inflates one item view by testing the item's kind in a fixed order, where the
         * first match wins. childView is true for recursive calls that build the inner view of a
         * wrapper item. itemViewFlags may be changed here, and a wrapper's change carries into its
         * child's call. When no branch produces a view, an extended_share view is returned.
         */
        fun createItemView(inflater: LayoutInflater, parent: ViewGroup?, section: Section,
                           group: Group?, item: FeedItem, itemViewFlags: ItemViewFlags,
                           onClickListener: View.OnClickListener, onLongClickListener: View.OnLongClickListener,
                           childView: Boolean): SectionViewHolder {

            var viewHolder: SectionViewHolder? = null

            val orientationIsPortrait = FlipboardApplication.getInstance().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            val fullBleed = orientationIsPortrait && itemViewFlags.area.fullBleedPortrait || !orientationIsPortrait && itemViewFlags.area.fullBleedLandscape
            val onCoverStories = section.isCoverStories && FlipboardApplication.getInstance().isPhone
            val isTopic = section.isTopic
            // Unlike the page-level check, hasOpaqueHeader blocks fill here. A wrapper branch
            // below sets it to true before recursing, so the child call computes false.
            val canFillBleed = fullBleed && !itemViewFlags.hasOpaqueHeader && !onCoverStories && !isTopic

            // Aspect ratio of the area in screen pixels.
            val isWideImage = AndroidUtil.getScreenWidth() * itemViewFlags.area.getWidth(orientationIsPortrait) / (AndroidUtil.getScreenHeight() * itemViewFlags.area.getHeight(orientationIsPortrait)) > 1.25

            if (item.isStoryBoard) {
                val context = inflater.context
                val carousel = StoryBoardCarousel(context)
                carousel.setViewFlags(itemViewFlags)
                carousel.storyBoardClickListener = onClickListener
                carousel.storyBoardLongClickListener = onLongClickListener
                viewHolder = carousel
            } else if (item.isStatus) {
                // Status items are tested early, so a status item never reaches the caption, video
                // or post branches.
                viewHolder = inflater.inflate(R.layout.item_status, parent, false) as StatusItemView
            } else if (!childView
                    && FlipboardManager.getSharedPrefs().getBoolean("use_big_caption_layout", false)
                    && FlipboardApplication.getInstance().isPhone
                    && item.captionItem != null
                    && item.hasImage()
                    && itemViewFlags.itemsOnPage == 1) {

                // Reached only on phones with the preference on, for a captioned item with an
                // image alone on its page. The wrapper marks the header opaque and recurses with
                // childView true, which rules this branch out in the child call and ends the
                // recursion. The child gets the same item, tag and listeners.
                val view = inflater.inflate(R.layout.item_big_caption, parent, false) as BigCaptionItemView
                itemViewFlags.hasOpaqueHeader = true
                view.bind(section, item)
                val child = createItemView(inflater, view, section, group, item, itemViewFlags, onClickListener, onLongClickListener, true)
                child.bind(section, item)
                child.getView().tag = item
                child.getView().setOnClickListener(onClickListener)
                child.getView().setOnLongClickListener(onLongClickListener)
                view.setChildView(child)
                viewHolder = view
                view.getView().tag = item
            } else if (item.isVideo && item.shouldAutoPlay()) {
                // Autoplaying videos are caught before the general image and video branch.
                viewHolder = InlineVideoItemView(inflater.context)
            } else if (item.isImage || item.isVideo) {
                // Tablets tag the article image with the item. Phones set inversion and go full
                // bleed only when the aspect ratio matches and canFillBleed holds.
                viewHolder = if (FlipboardApplication.getInstance().isTablet) {
                    val imageItemView = inflater.inflate(R.layout.item_image_tablet, parent, false) as ImageItemViewTablet
                    imageItemView.findViewById<View>(R.id.article_image)?.tag = item
                    imageItemView
                } else {
                    val imageItemView = inflater.inflate(R.layout.item_image_phone, parent, false) as ImageItemViewPhone
                    imageItemView.setInverted(itemViewFlags.inverted)
                    imageItemView.setIsFullBleed(ImageItemViewPhone.matchesAspectRatio(item, itemViewFlags.area.getWidth(orientationIsPortrait), itemViewFlags.area.getHeight(orientationIsPortrait)) && canFillBleed)
                    imageItemView
                }
            } else {
                if (item.isPost() || item.isPromotedAction) {
                    val isPhone = FlipboardApplication.getInstance().isPhone
                    // Area width is a fraction of the page, so on phones a column of half width or
                    // less, such as 0.5, gets the narrow layout before numbered sections are
                    // considered.
                    if (isPhone && itemViewFlags.area.getWidth(orientationIsPortrait) <= 0.5f) {
                        val narrowPostView = inflater.inflate(R.layout.item_post_narrow, parent, false) as PostItemViewNarrow
                        narrowPostView.bind(section, item)
                        viewHolder = narrowPostView
                    } else if (section.meta.numbered) {
                        val postItemEnumeratedView = inflater.inflate(R.layout.item_numbered_post, parent, false) as PostItemEnumeratedView
                        postItemEnumeratedView.setNumber(itemViewFlags.positionInSection)
                        viewHolder = postItemEnumeratedView
                        viewHolder.getView().tag = item
                    } else {
                        val isFullBleed = canFillBleed && item.canShowFullBleedImage(itemViewFlags.area.getWidth(orientationIsPortrait), itemViewFlags.area.getHeight(orientationIsPortrait))
                        viewHolder = if (isPhone) {
                            val postItem = PostItemPhone(inflater.context)
                            // A gallery is an item with 12 or more images alone on the page, and
                            // galleries never get mustFullBleed.
                            val isGallery = item.imageCount >= 12 && itemViewFlags.itemsOnPage == 1
                            // Full bleed is possible only for a full-width area at the top of a
                            // page holding one item or three or more, so a two-item page never
                            // qualifies. Example: a top area of width 1 on a three-item page
                            // passes.
                            postItem.setCanFullBleed(itemViewFlags.area.getY(orientationIsPortrait) == 0f && itemViewFlags.area.getWidth(orientationIsPortrait) == 1f && (itemViewFlags.itemsOnPage == 1 || itemViewFlags.itemsOnPage >= 3))
                            if (!isGallery && isFullBleed) {
                                postItem.setMustFullBleed(true)
                            }
                            postItem.setIsGalleryPost(isGallery)
                            postItem
                        } else {
                            val postItem = PostItemTablet(inflater.context)
                            postItem.setIsFullBleed(isFullBleed)
                            postItem
                        }
                        viewHolder.getView().tag = item
                    }
                } else if (item.isAlbum) {
                    val albumItems = item.items
                    // An album without entries yields null, which leads to the fallback view at
                    // the end, without the item background.
                    viewHolder = if (albumItems != null && albumItems.isNotEmpty()) {
                        val albumItemView = inflater.inflate(R.layout.item_album, parent, false) as AlbumItemView
                        albumItemView.findViewById<View>(R.id.article_image)?.tag = item
                        albumItemView
                    } else {
                        null
                    }
                } else if (item.isAudio) {
                    // isWideImage compares screen width times area width with screen height times
                    // area height against 1.25. On a 1080 by 1920 screen, a full-width area of
                    // height 0.4 gives 1080 / 768 ≈ 1.41 and the normal layout, while height 0.5
                    // gives 1.125 and the tall one.
                    val audioView = if (isWideImage) inflater.inflate(R.layout.item_audio_normal, parent, false) as AudioView else inflater.inflate(R.layout.item_audio_tall, parent, false) as AudioView
                    audioView.setFlippingUI(canFillBleed)
                    audioView.tag = item
                    viewHolder = audioView
                } else if (item.isType("list")) {
                    viewHolder = inflater.inflate(R.layout.item_list, parent, false) as ListItemView
                } else if (item.isSection) {
                    val sectionLinkItemView = if (isWideImage) inflater.inflate(R.layout.item_section_link_wide, parent, false) as SectionLinkItemView else inflater.inflate(R.layout.item_section_link_tall, parent, false) as SectionLinkItemView
                    sectionLinkItemView.setIsFullBleed(canFillBleed)
                    viewHolder = sectionLinkItemView
                    viewHolder.getView().tag = item
                } else if (item.isSectionCover) {
                    viewHolder = inflater.inflate(R.layout.item_section_tile, parent, false) as SectionCover
                    viewHolder.getView().tag = item
                } else if (item.isType(FeedItem.TYPE_REFRESH)) {
                    viewHolder = GenericSectionItemView(inflater.context, parent, R.layout.bag_board_item)
                } else if (item.isActivityItem) {
                    // Wraps the item it refers to, and refersTo must be non-null or the assertion
                    // throws. hasOpaqueHeader is set on the shared flags before recursing, so the
                    // child cannot fill the bleed. Both views carry the referred item as tag, and
                    // only the child gets the long-click listener here.
                    val activityItemView = inflater.inflate(R.layout.item_activity, parent, false) as ActivityItemView
                    itemViewFlags.hasOpaqueHeader = true
                    val childItem = item.refersTo!!
                    val childHolder = createItemView(inflater, activityItemView, section, group, childItem, itemViewFlags, onClickListener, onLongClickListener, true)
                    activityItemView.setChildView(childHolder)
                    viewHolder = activityItemView
                    viewHolder.getView().tag = item.refersTo
                    val childView = childHolder.getView()
                    childView.tag = item.refersTo
                    childView.setOnLongClickListener(onLongClickListener)
                } else if (item.isNativeAd) {
                    // As with activity items, refersTo must be present and the child is built with
                    // an opaque header. When the referred item has a facebookNativeAd, the click
                    // listener and tags are not set here.
                    val nativeAdItemView = inflater.inflate(R.layout.item_native_ad, parent, false) as NativeAdItemView
                    itemViewFlags.hasOpaqueHeader = true
                    val childItem = item.refersTo!!
                    val childHolder = createItemView(inflater, nativeAdItemView, section, group, childItem, itemViewFlags, onClickListener, onLongClickListener, true)
                    val childView = childHolder.getView()
                    childView.setOnLongClickListener(onLongClickListener)
                    if (item.refersTo?.facebookNativeAd == null) {
                        childView.setOnClickListener(onClickListener)
                        childView.tag = item.refersTo
                        nativeAdItemView.tag = item.refersTo
                    }
                    nativeAdItemView.setChildView(childHolder)
                    viewHolder = nativeAdItemView
                } else if (item.isRateMe) {
                    viewHolder = inflater.inflate(R.layout.item_rate_me, parent, false) as RateMeItemView
                } else if (item.isPromotedVideo) {
                    val videoItemView = inflater.inflate(R.layout.item_video_ad, parent, false) as VideoAdItemView
                    // Blending is turned on only when the page holds more than one item.
                    if (itemViewFlags.itemsOnPage > 1) {
                        videoItemView.setBlend(true)
                    }
                    viewHolder = videoItemView
                }
            }

            // Every produced view gets the item background matching the inversion; the fallback
            // view gets none.
            if (viewHolder != null) {
                if (itemViewFlags.inverted) {
                    viewHolder.getView().setBackgroundResource(R.drawable.toc_item_background_inverted)
                } else {
                    viewHolder.getView().setBackgroundResource(R.drawable.toc_item_background)
                }
            } else {
                viewHolder = GenericSectionItemView(inflater.context, parent, R.layout.extended_share)
            }

            return viewHolder
        }
    }

    /**
     * Mutable per-item layout inputs. createItemView may set hasOpaqueHeader to true, and because
     * recursive calls receive the same object, wrapper and child both see the change.
     * positionInSection is the section-wide index used for numbering, and itemsOnPage is the
     * template's item count.
     */
    data class ItemViewFlags(
            var area: SectionPageTemplate.Area,
            var inverted: Boolean,
            var hasOpaqueHeader: Boolean,
            var positionInSection: Int,
            var itemsOnPage: Int,
            private var positionInGroup: Int
    )
}
