/*
 * Builds and shows the bottom-sheet content guides for plain sections, subsections, smart boards,
 * profiles, bag boards and magazines. Most entry points follow the same order: create an
 * ActionSheet, inflate a layout, fill the title and avatar at once, then start Rx streams whose
 * main-thread callbacks fill lists, subtitles and descriptions later. Each then adds the layout,
 * logs a section-switcher tap and shows the sheet. The bag board guide differs: it puts a
 * ViewFlipper into the activity's bottomSheetLayout, and its adapter and callbacks share one
 * AtomicReference of loaded topics. The last helpers format follower counts, log magazine edit
 * events and build clickable subsection text.
 */
package flipboard.gui.board

import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import android.widget.ImageView
import android.widget.ViewFlipper
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ContentGuideBagBoardAdapter
import flipboard.gui.FLTextView
import flipboard.gui.section.ItemDisplayUtil
import flipboard.model.BoardsResponse
import flipboard.model.Magazine
import flipboard.model.Metric
import flipboard.model.TopicInfo
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ColorFilterUtil
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnComputation
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.setTextOrHide
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.ActionSheet
import flipboard.util.FLTextUtil
import flipboard.util.Load
import rx.functions.Action1
import java.util.concurrent.atomic.AtomicReference

/**
 * Shows a header-only sheet with the section title. The subtitle is empty at first and is set only
 * when the sidebar groups arrive.
 */
fun populateContentGuideHeader(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
    val actionSheet = ActionSheet.create(flipboardActivity)

    val headerLayout = actionSheet.inflateLayout(R.layout.section_title)
    val title = (headerLayout.findViewById<View>(R.id.section_title) as FLTextView)
    val info = headerLayout.findViewById<View>(R.id.info_icon) as ImageView
    val subTitle = headerLayout.findViewById<View>(R.id.section_subtitle) as FLTextView
    title.text = section.displayTitle

    // HeaderTitleMapper runs on the computation scheduler. The stream switches back to the main
    // thread before the follower-count action, because that action writes to subTitle.
    section.getSidebarGroupsObservable().observeOnComputation().map(HeaderTitleMapper.instance).observeOnMainThread().subscribe(ContentGuideHeaderFollowerCountAction(flipboardActivity, subTitle))

    info.setOnClickListener(ContentGuideHeaderInfoClickListener(actionSheet, flipboardActivity, section, navFrom))

    actionSheet.addView(headerLayout)
    // Logging comes after addView and before show, the same order as the other ActionSheet-based
    // guides.
    logSectionSwitcherTap(section)
    actionSheet.show()
}

/**
 * Records a tap_fast_section_switcher event in the section category. Each guide calls it once per
 * display.
 */
private fun logSectionSwitcherTap(section: Section) {
    UsageHelper.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, section).submit()
}

/**
 * The title is set here at once, but the back button, avatar, description and list are filled by
 * SubsectionContentGuideSetup. That setup runs on the main thread for each sidebar-groups
 * emission.
 */
fun populateSubsectionContentGuide(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
    val actionSheet = ActionSheet.create(flipboardActivity)

    val subsectionContentGuide = actionSheet.inflateLayout(R.layout.bag_board_panel_other)
    val title = (subsectionContentGuide.findViewById<View>(R.id.bag_board_other_title) as FLTextView)
    val description = (subsectionContentGuide.findViewById<View>(R.id.bag_board_other_description) as FLTextView)
    val back = subsectionContentGuide.findViewById<View>(R.id.bag_board_back_button) as ImageView
    val avatar = subsectionContentGuide.findViewById<View>(R.id.bag_board_other_avatar) as ImageView
    title.text = section.displayTitle
    val subsectionList = subsectionContentGuide.findViewById<View>(R.id.bag_board_other_list) as RecyclerView
    section.getSidebarGroupsObservable().observeOnMainThread().subscribe(SubsectionContentGuideSetup(flipboardActivity, section, title, back, avatar, description, subsectionList))

    back.setOnClickListener(SubsectionContentGuideOptionsClickListener(actionSheet, flipboardActivity, section, navFrom))

    actionSheet.addView(subsectionContentGuide)
    logSectionSwitcherTap(section)
    actionSheet.show()
}

/**
 * Starts two independent network requests, one for the suggested topic list and one for the board
 * description. Either may finish first, and the panel is shown before both.
 */
fun populateSmartBoardGuide(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
    val actionSheet = ActionSheet.create(flipboardActivity)

    val contentGuideLayout = actionSheet.inflateLayout(R.layout.bag_board_panel_dynamic_board)
    val title = contentGuideLayout.findViewById<View>(R.id.bag_board_title) as FLTextView
    val avatar = contentGuideLayout.findViewById<View>(R.id.profile_avatar) as ImageView
    val icon = contentGuideLayout.findViewById<View>(R.id.bag_board_icon) as ImageView
    val fastSwitchClose = contentGuideLayout.findViewById<View>(R.id.bag_board_close_fast_switcher)!!
    val profileNameText = contentGuideLayout.findViewById<View>(R.id.profile_name) as FLTextView
    val suggestedTopicList = contentGuideLayout.findViewById<View>(R.id.bag_board_list) as RecyclerView
    val description = contentGuideLayout.findViewById<View>(R.id.bag_board_description) as FLTextView

    // The list is filled inside doOnNext. Subscribing with an ObserverAdapter is only what starts
    // the request.
    FlapClient.network.getContentGuide(section.tocSection.remoteid).subscribeOnIo().observeOnMainThread().doOnNext(SmartBoardContentGuideListSetup(suggestedTopicList, flipboardActivity)).subscribe(ObserverAdapter())

    icon.setColorFilter(ColorFilterUtil.getColorFilterForResource(flipboardActivity, R.color.gray_medium))

    title.text = section.displayTitle
    // Board info is fetched separately, and SmartBoardDescriptionSetup gets the actionSheet as
    // well as the description view.
    FlapClient.fetchBoardInfo(section).subscribeOnIo().observeOnMainThread()
            .doOnNext(SmartBoardDescriptionSetup(flipboardActivity, section, actionSheet, description))
            .subscribe(ObserverAdapter())

    fastSwitchClose.setOnClickListener(SmartBoardGuideOptionsClickListener(actionSheet, flipboardActivity, section, navFrom))

    // The avatar and name come from the current user's "flipboard" account. If that account is
    // absent, the name is null and the image URL is null, so the else branch below shows the
    // initials drawable.
    val flipboardUser = FlipboardManager.instance.user.getAccount("flipboard")
    val currentProfileImageUrl = flipboardUser?.profileImageUrl
    val s = flipboardUser?.name
    profileNameText.text = s
    // The initials drawable is sized to bag_board_avatar_size. It is the placeholder while the
    // profile URL loads, or the final image when there is no URL.
    val initialsDrawable = ItemDisplayUtil.createInitialsDrawable(flipboardActivity, s, flipboardActivity.resources.getDimensionPixelSize(R.dimen.bag_board_avatar_size))
    if (currentProfileImageUrl != null) {
        Load.createLoader(flipboardActivity).resizeToOriginal().setPlaceholder(initialsDrawable).loadUrl(currentProfileImageUrl).intoImageView(avatar)
    } else {
        avatar.setImageDrawable(initialsDrawable)
    }
    actionSheet.addView(contentGuideLayout)
    logSectionSwitcherTap(section)
    actionSheet.show()
}

/**
 * The profile data comes from section.meta.profileSectionLink. When that link is null, both the
 * description and the image are null, and the avatar falls back to initials.
 */
fun populateProfileContentGuide(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
    val actionSheet = ActionSheet.create(flipboardActivity)

    val profileContentGuide = actionSheet.inflateLayout(R.layout.bag_board_panel_bundle)
    val title = profileContentGuide.findViewById<View>(R.id.profile_content_guide_title) as FLTextView
    val description = profileContentGuide.findViewById<View>(R.id.profile_content_guide_description) as FLTextView
    val bagBoardClose = profileContentGuide.findViewById<View>(R.id.bag_board_close) as ImageView
    val avatar = profileContentGuide.findViewById<View>(R.id.profile_content_guide_avatar) as ImageView
    val profileDetails = profileContentGuide.findViewById<View>(R.id.profile_content_list) as RecyclerView

    val profileSectionLink = section.meta.profileSectionLink
    val profileImage = profileSectionLink?.image

    title.text = section.displayTitle
    description.setTextOrHide(profileSectionLink?.description)

    // The initials come from the section's display title, not the signed-in user's name, because
    // this panel describes the profile section itself.
    val initialsDrawable = ItemDisplayUtil.createInitialsDrawable(flipboardActivity, section.displayTitle, flipboardActivity.resources.getDimensionPixelSize(R.dimen.bag_board_avatar_size))
    if (profileImage != null) {
        // Unlike the user-avatar paths, this loads through loadImage with the link's image object
        // rather than a URL string.
        Load.createLoader(flipboardActivity).resizeToOriginal().setPlaceholder(initialsDrawable).loadImage(profileImage).intoImageView(avatar)
    } else {
        avatar.setImageDrawable(initialsDrawable)
    }

    bagBoardClose.setOnClickListener(ProfileContentGuideOptionsClickListener(actionSheet, flipboardActivity, section, navFrom))

    // ProfileMapper converts the sidebar groups on the computation scheduler, and
    // ProfileContentGuideListSetup fills profileDetails on the main thread.
    section.getSidebarGroupsObservable().observeOnComputation().map(ProfileMapper.instance).observeOnMainThread().subscribe(ProfileContentGuideListSetup(flipboardActivity, section, profileDetails))

    actionSheet.addView(profileContentGuide)
    logSectionSwitcherTap(section)
    actionSheet.show()
}

/**
 * Does not use an ActionSheet. It inflates the dynamic-board layout, whose root must be a
 * ViewFlipper, and shows it through the activity's bottomSheetLayout.
 */
fun showBagBoardContentGuide(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {

    // Passing bottomSheetLayout with attachToRoot false gives the view that parent's layout params
    // without attaching it. showWithSheetView below attaches it.
    val viewFlipper = flipboardActivity.layoutInflater.inflate(R.layout.bag_board_panel_dynamic_board, flipboardActivity.bottomSheetLayout, false) as ViewFlipper

    val layout = viewFlipper.findViewById<View>(R.id.bag_board_layout)!!
    val title = viewFlipper.findViewById<View>(R.id.bag_board_title) as FLTextView
    val avatar = viewFlipper.findViewById<View>(R.id.profile_avatar) as ImageView
    val icon = viewFlipper.findViewById<View>(R.id.bag_board_icon) as ImageView
    val fastSwitchClose = viewFlipper.findViewById<View>(R.id.bag_board_close_fast_switcher)!!
    val countText = viewFlipper.findViewById<View>(R.id.bag_board_count) as FLTextView
    val profileNameText = viewFlipper.findViewById<View>(R.id.profile_name) as FLTextView
    val suggestedTopicList = viewFlipper.findViewById<View>(R.id.bag_board_list) as RecyclerView
    val description = viewFlipper.findViewById<View>(R.id.bag_board_description) as FLTextView


    // Adds top padding and hides the icon and count, which the smart board guide leaves visible in
    // the same layout.
    layout.setPadding(0, flipboardActivity.resources.getDimensionPixelSize(R.dimen.board_list_padding), 0, 0)
    icon.visibility = View.GONE
    countText.visibility = View.GONE

    // Shared with the callbacks below; replaced once the board info has loaded
    val loadedSections = AtomicReference<List<TopicInfo>?>()
    // Starts as an empty list rather than null, so the add and picker actions that read it before
    // the board info arrives see no topics.
    loadedSections.set(emptyList())
    // The add action, the picker action and the board-info callback all share this one reference.
    // Whatever the callback stores is what the other two read later.
    val addCallback = BagBoardAddSectionAction(flipboardActivity, section, navMethod, navFrom, loadedSections)
    suggestedTopicList.setLayoutManager(LinearLayoutManager(flipboardActivity, LinearLayoutManager.VERTICAL, false))

    val resetFlipperCallback = BagBoardFlipperResetAction(viewFlipper)
    // The picker action gets the reset callback, the add callback, the shared topics reference and
    // the same viewFlipper that the reset callback holds.
    val contentGuideAdapter = ContentGuideBagBoardAdapter(flipboardActivity, section, navMethod, navFrom, BagBoardSourcePickerAction(flipboardActivity, resetFlipperCallback, addCallback, loadedSections, viewFlipper))
    suggestedTopicList.adapter = contentGuideAdapter
    suggestedTopicList.visibility = View.VISIBLE

    // first() throws NoSuchElementException when results is empty. In that case the adapter, the
    // shared reference and the description all stay as they were.
    FlapClient.network.getBoardInfo(section.getBoardId()).subscribeOnIo().observeOnMainThread().doOnNext(object : Action1<BoardsResponse> {
        override fun call(boardsResponse: BoardsResponse) {
            val topicResult = boardsResponse.results.first()
            // The adapter and the shared reference get the same subsections list. This keeps the
            // rows on screen and the topics seen by the add and picker actions in step.
            contentGuideAdapter.topics = topicResult.subsections
            loadedSections.set(topicResult.subsections)
            contentGuideAdapter.version = topicResult.version
            description.setTextOrHide(topicResult.description)
        }
    }).subscribe(ObserverAdapter<BoardsResponse>())

    title.text = section.displayTitle
    val flipboardUser = FlipboardManager.instance.user.getAccount("flipboard")
    val currentProfileImageUrl = flipboardUser?.profileImageUrl
    val s = flipboardUser?.name
    // The name line puts the user's name into the content_guide_add_publisher format string, not
    // just the bare name as in the smart board guide.
    profileNameText.text = Format.format(flipboardActivity.resources.getString(R.string.content_guide_add_publisher), s)
    val initialsDrawable = ItemDisplayUtil.createInitialsDrawable(flipboardActivity, s, flipboardActivity.resources.getDimensionPixelSize(R.dimen.bag_board_avatar_size))
    if (currentProfileImageUrl != null) {
        Load.createLoader(flipboardActivity).resizeToOriginal().setPlaceholder(initialsDrawable).loadUrl(currentProfileImageUrl).intoImageView(avatar)
    } else {
        avatar.setImageDrawable(initialsDrawable)
    }

    fastSwitchClose.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
            // Dismisses this sheet first, then opens the bag-board options with the overflow_menu
            // method, whatever navMethod this guide was opened with.
            flipboardActivity.bottomSheetLayout.dismissSheet()
            showBagBoardOptions(flipboardActivity, section, UsageEvent.MethodEventData.overflow_menu, navFrom)
        }
    })

    // The peek height is two thirds of the sheet layout's current height. For example, a height of
    // 1200 gives 1200 * 2 / 3f = 800. A layout that has not been measured yet gives 0.
    flipboardActivity.bottomSheetLayout.setPeekSheetTranslation(flipboardActivity.bottomSheetLayout.height * 2 / 3f)
    flipboardActivity.bottomSheetLayout.showWithSheetView(viewFlipper, NothingTransformer())
    // Here the tap is logged after the sheet is shown, unlike the ActionSheet guides.
    logSectionSwitcherTap(section)
}


fun populateMagazineGuideByRemoteId(activity: FlipboardActivity, section: Section, navFrom: String) {
    // The magazine may be null when the user has none with this remote id. populateMagazineGuide
    // then falls back to section data for the title, description, ownership, author name and
    // avatar.
    val magazine = FlipboardManager.instance.user.getMagazine(section.tocSection.remoteid)
    populateMagazineGuide(activity, section, magazine, navFrom)
}

fun populateMagazineGuide(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine?, navFrom: String) {
    val actionSheet = ActionSheet.create(flipboardActivity)

    val contentGuideLayout = actionSheet.inflateLayout(R.layout.bag_board_panel_dynamic_board)
    val title = contentGuideLayout.findViewById<View>(R.id.bag_board_title) as FLTextView
    val avatar = contentGuideLayout.findViewById<View>(R.id.profile_avatar) as ImageView
    val icon = contentGuideLayout.findViewById<View>(R.id.bag_board_icon) as ImageView
    val fastSwitchClose = contentGuideLayout.findViewById<View>(R.id.bag_board_close_fast_switcher)!!
    val countText = contentGuideLayout.findViewById<View>(R.id.bag_board_count) as FLTextView
    val profileNameText = contentGuideLayout.findViewById<View>(R.id.profile_name) as FLTextView
    val contributorList = contentGuideLayout.findViewById<View>(R.id.bag_board_list) as RecyclerView
    val description = contentGuideLayout.findViewById<View>(R.id.bag_board_description) as FLTextView

    icon.visibility = View.GONE
    countText.visibility = View.GONE

    // The contributor list is filled asynchronously by MagazineGuideContributorsObserver. This
    // request runs independently of the text set below.
    FlapClient.network.magazineContributors(section.tocSection.remoteid).subscribeOnIo().observeOnMainThread().subscribe(MagazineGuideContributorsObserver(section, contributorList, flipboardActivity))

    val magazineTitle = magazine?.title ?: section.displayTitle
    title.text = magazineTitle

    // The magazine's description is preferred, then the section's TOC description. A followers
    // metric on the cover item's commentary replaces both.
    var magazineDescription = magazine?.description ?: section.tocSection.description
    val coverItem = section.coverItem
    if (coverItem != null) {
        val commentary = coverItem.commentary
        if (commentary != null) {
            val profileMetrics = commentary.profileMetrics
            if (profileMetrics != null) {
                // Only the first metric of TYPE_FOLLOWERS is used. For example, a raw value of 1
                // becomes the one-follower string, followed by the comma resource and the cover
                // item's description.
                val followersMetric = profileMetrics.filter { it.type == Metric.TYPE_FOLLOWERS }.firstOrNull()
                if (followersMetric != null) {
                    magazineDescription = formatFollowersCount(flipboardActivity, followersMetric.raw) + flipboardActivity.resources.getString(R.string.comma) + section.coverItem?.description
                }
            }
        }
    }
    description.setTextOrHide(magazineDescription)


    // With a magazine, ownership means the author's userid equals the current user's id. Without a
    // magazine, the section decides through isOwnedBy.
    val isOwnedByUser = if (magazine != null) magazine.author?.userid == FlipboardManager.instance.user.userid else section.isOwnedBy(FlipboardManager.instance.user)

    // An owner sees their own account name and avatar. Anyone else sees the author's name and
    // image, with ic_avatar_blank as the placeholder or the fallback.
    if (isOwnedByUser) {
        val flipboardUser = FlipboardManager.instance.user.getAccount("flipboard")
        val currentProfileImageUrl = flipboardUser?.profileImageUrl
        val s = flipboardUser?.name
        profileNameText.text = Format.format(flipboardActivity.resources.getString(R.string.content_guide_add_publisher), s)
        val initialsDrawable = ItemDisplayUtil.createInitialsDrawable(flipboardActivity, s, flipboardActivity.resources.getDimensionPixelSize(R.dimen.bag_board_avatar_size))
        if (currentProfileImageUrl != null) {
            Load.createLoader(flipboardActivity).resizeToOriginal().setPlaceholder(initialsDrawable).loadUrl(currentProfileImageUrl).intoImageView(avatar)
        } else {
            avatar.setImageDrawable(initialsDrawable)
        }
    } else {
        // Both the name and the avatar come from the magazine author when a magazine is known, or
        // else from the section's author name and profile link image.
        val sectionDisplayName = if (magazine != null) magazine.author?.authorDisplayName else section.getAuthorName()
        val magazineAvatarUrl = if (magazine != null) magazine.author?.authorImage else section.meta.profileSectionLink?.image

        profileNameText.text = Format.format(flipboardActivity.resources.getString(R.string.content_guide_add_publisher), sectionDisplayName)
        if (magazineAvatarUrl != null) {
            Load.createLoader(flipboardActivity).resizeToOriginal().setPlaceholderResId(R.drawable.ic_avatar_blank).loadImage(magazineAvatarUrl).intoImageView(avatar)
        } else {
            avatar.setImageResource(R.drawable.ic_avatar_blank)
        }
    }

    // The options listener receives the same ownership result and the same possibly-null magazine
    // that were used above.
    fastSwitchClose.setOnClickListener(MagazineGuideOptionsClickListener(actionSheet, isOwnedByUser, magazine, flipboardActivity, section, navFrom))

    actionSheet.addView(contentGuideLayout)
    logSectionSwitcherTap(section)
    actionSheet.show()
}


/**
 * Exactly 1 uses the singular string. Every other value, 0 included, goes through
 * formatCompactNumber into the plural format string.
 */
fun formatFollowersCount(flipboardActivity: FlipboardActivity, followersCount: Int): String {
    return if (followersCount == 1)
        flipboardActivity.resources.getString(R.string.profile_content_guide_one_follower)
    else
        Format.format(flipboardActivity.resources.getString(R.string.profile_content_guide_follower_count), ItemDisplayUtil.formatCompactNumber(followersCount.toLong()))
}

/**
 * Logs the same edit event as trackMagazineEdit, but without a target_id.
 */
fun trackMagazineEditWithoutTopics(method: UsageEvent.MethodEventData, navFrom: String) {
    trackMagazineEdit(method, navFrom, null)
}

/**
 * target_id is the topics' remoteids joined by commas. For example, ["a", "b"] gives "a,b" and an
 * empty list gives an empty string. A null list leaves target_id unset.
 */
fun trackMagazineEdit(method: UsageEvent.MethodEventData, navFrom: String, loadedSections: List<TopicInfo>?) {
    val usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_edit, UsageEvent.EventCategory.magazine).set(UsageEvent.CommonEventData.method, method).set(UsageEvent.CommonEventData.nav_from, navFrom)
    if (loadedSections != null) {
        usageEvent.set(UsageEvent.CommonEventData.target_id, loadedSections.map({ it.remoteid }).joinToString(","))
    }
    usageEvent.submit()
}

/**
 * Each subsection title must already appear in format. The span covers the title's first
 * occurrence, so a repeated title spans the same text again, and a missing title gives indexOf -1,
 * which setSpan rejects.
 */
fun buildSubsectionSpannable(flipboardActivity: FlipboardActivity, section: Section, actionSheet: ActionSheet, format: String, subSections: List<TopicInfo>): SpannableStringBuilder {
    val spannableString = SpannableStringBuilder(format)

    for (sectionTitle in subSections.map({ it.title })) {
        // For example, format "Tech, Science" with the titles Tech and Science gets clickable
        // spans over 0 to 4 and 6 to 13.
        spannableString.setSpan(ClickableSpan(flipboardActivity, section, actionSheet), spannableString.indexOf(sectionTitle), spannableString.indexOf(sectionTitle) + sectionTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // After the titles come a comma and a trailing clickable "see include" link, coloured
    // gray_medium, which opens the same section and sheet as the title spans.
    spannableString.append(flipboardActivity.resources.getString(R.string.comma))
    FLTextUtil.appendClickable(spannableString, flipboardActivity.resources.getString(R.string.bag_board_info_see_include), ClickableSpan(flipboardActivity, section, actionSheet, ContextCompat.getColor(flipboardActivity, R.color.gray_medium)))
    return spannableString
}
