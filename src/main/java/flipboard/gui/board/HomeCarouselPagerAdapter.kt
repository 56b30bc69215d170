/*
 * Drives a ViewPager carousel whose pages are a profile page, a cover-stories section, one page
 * per given section and a trailing board-creator page, and supplies the sliding title strip's
 * titles too. setSections rebuilds the page list and calls notifyDataSetChanged, after which
 * getItemPosition re-maps the surviving views into pageViews under their new positions. Scroll
 * callbacks translate pages, the header and the title strip, and section pages report their inner
 * flip progress through onSectionOpenListener. While a section's flip view sits past its first
 * page, activeFlipView freezes carousel translations until that page flips back or is destroyed.
 */
package flipboard.gui.board

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import butterknife.bindContextDimen
import butterknife.bindDimen

import flipboard.activities.FlipboardActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.FLSwipeRefreshLayout
import flipboard.gui.PopoverWindow
import flipboard.gui.section.Grouper
import flipboard.gui.section.SectionViewPresenter
import flipboard.io.UserDataCache
import flipboard.model.TopicInfo
import flipboard.model.sectionTitleBus
import flipboard.service.FlipboardManager
import flipboard.service.HintManager
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.observeOnMainThread
import flipboard.usage.UsageHelper
import flipboard.util.FirstLaunchHelper
import flipboard.util.FlipboardUtil
import flipboard.util.OnboardingTracker
import flipboard.util.bindToActivity
import flipboard.util.bindToView
import flipboard.util.findActivity
import flipboard.util.reportThrowable

import java.util.concurrent.TimeUnit

/**
 * Serves as the pager's adapter, its scroll listener, its page transformer and the title strip's
 * element source at once, so one instance holds all page state. Every created page view is tagged
 * with its CarouselPage, and that tag is how destroyItem, getItemPosition and transformPage tell
 * the page kinds apart.
 */
class HomeCarouselPagerAdapter(
    private val activity: FlipboardActivity,
    viewPager: ViewPager,
    private val headerView: HomeCarouselHeaderView, private val slidingTitleLayout: SlidingTitleLayout,
    private var onCreateBoardClickListener: (TopicInfo) -> Unit,
    private val onSectionOpenListener: (Float) -> Unit): PagerAdapter(), ViewPager.OnPageChangeListener, ViewPager.PageTransformer, TitleStripElements {
    /**
     * Page models in display order, replaced wholesale by setSections and read by index
     * everywhere, so positions passed in by the pager must be below its size.
     */
    private var pages = emptyList<CarouselPage>()
    /**
     * Maps pager position to live page view: filled on instantiation, cleared on destroy and
     * rebuilt through getItemPosition after each data change; absent keys, including -1, read as
     * null.
     */
    private val pageViews = SparseArray<View>()
    /**
     * Last position reported by onPageSelected, starting at defaultPageCount, the index given to
     * the cover-stories page; it drives enabled state and relative transforms.
     */
    internal var selectedPosition = defaultPageCount
        private set

    /**
     * Non-null while a section's flip view is past its first page; transformPage returns early
     * while it is set.
     */
    private var activeFlipView: FlipView? = null

    /**
     * Held only while the page is instantiated so scroll callbacks can update it; destroyItem
     * clears it, and clears boardCreatorPresenter the same way.
     */
    private var profilePage: ProfilePage? = null
    private var boardCreatorPresenter: BoardCreatorPresenter? = null

    private val headerHeight by activity.resources.bindDimen(R.dimen.home_carousel_header_height)
    private val headerBottomMargin by activity.resources.bindDimen(R.dimen.home_carousel_header_margin_bottom)
    /**
     * Base horizontal step in pixels; title offsets and all page translations are multiples of it.
     */
    private val pageGap by activity.bindContextDimen(R.dimen.title_strip_text_gap_adjust)
    /**
     * Remote ids of the sections passed to setSections, without cover stories; the title bus
     * subscription filters on this list.
     */
    internal var sectionRemoteIds: List<String> = emptyList()
        private set


    init {
        slidingTitleLayout.setPager(viewPager)
        // Keeping two pages alive on each side lets neighbours be translated and disabled before
        // they scroll in; registering this object routes every scroll through transformPage and
        // onPageScrolled.
        viewPager.offscreenPageLimit = 2
        viewPager.setPageTransformer(true, this)
        viewPager.addOnPageChangeListener(this)

        // Builds the profile, cover-stories and creator pages before any sections are known.
        setSections(emptyList())

        // Watch change to sections. Watched sections are specified by sectionRemoteIds field.
        sectionTitleBus.observe()
                .filter { sectionRemoteIds.contains(it.remoteid) }
                .debounce(200, TimeUnit.MILLISECONDS)   // Avoid spamming
                .observeOnMainThread()                  // Updating title on the main thread
                .doOnNext {
                    // Handing the adapter over again makes the strip re-read getTitle and pick up
                    // the new section title.
                    slidingTitleLayout.setElements(this)
                }
                .bindToActivity(activity)
                .subscribe()
    }

    // region Internal configuration
    fun setSections(sectionList: List<Section>) {
        log.d { "[setFavorites] ${sectionList.map { it.displayTitle }}" }

        // Section and creator indices come from the list size at insertion: with three sections
        // they get 2, 3 and 4, the creator gets 5 and count becomes 6.
        val newOrderItems = mutableListOf<CarouselPage>().apply {
            add(CarouselPage.ProfileCarouselPage(initialPage))
            add(CarouselPage.SectionCarouselPage(index = defaultPageCount, section = FlipboardManager.user.coverStories))
            sectionList.forEach {
                CarouselPage.SectionCarouselPage(index = size, section = it).let { add(it) }
            }
            sectionRemoteIds = sectionList.map { it.tocSection.remoteid }
            add(CarouselPage.CreatorCarouselPage(index = size))
        }

        log.d { "               -> $newOrderItems"}
        pages = newOrderItems

        // This update page indicator titles.
        slidingTitleLayout.setElements(this)

        // Clearing before notifyDataSetChanged matters: the pager then calls getItemPosition for
        // each live view, which puts it back under its new position, so stale keys cannot survive
        // a reorder or removal.
        pageViews.clear()
        notifyDataSetChanged()

        // Ensure pages adjacent to a selected page are disabled
        updateEnabledState(selectedPosition)
        // Reapplies translations for the new positions without waiting for a scroll event.
        updateAllPageTransforms()
    }

    /**
     * The last position holds the creator page, since setSections appends it after every section.
     */
    fun isLastPosition(position: Int): Boolean {
        return position == count -1
    }

    override fun getCount(): Int {
        return pages.size
    }

    /**
     * Returns the page view itself as the pager's key object, which is why isViewFromObject
     * compares by identity.
     */
    override fun instantiateItem(container: ViewGroup, pageIndex: Int) = pages[pageIndex].let { page ->
        when (page) {
            is CarouselPage.ProfileCarouselPage -> ProfilePage(container.context).apply {
                tag = page
                container.addView(this)
                profilePage = this
            }

            is CarouselPage.CreatorCarouselPage -> BoardCreatorPresenter(activity, onCreateBoardClickListener).let { presenter ->
                FrameLayout(container.context).apply {
                    tag = page
                    // Top padding of header height plus its margin keeps the creator content below
                    // the carousel header.
                    setPadding(0, headerHeight + headerBottomMargin, 0, 0)
                    addView(presenter.rootView)
                    container.addView(this)
                }.also {
                    boardCreatorPresenter = presenter
                }
            }

            is CarouselPage.SectionCarouselPage -> {
                // Each instantiation builds a new presenter and stores it on the page model, where
                // destroyItem destroys it and compares its flip view.
                val presenter = page.section.let {
                            SectionViewPresenter("home_carousel", true,
                                    it, null, false, false, true,
                                    Grouper.favoriteCoverGroup()) { activity }
                        }.apply { setup() }

                page.presenter = presenter

                FLSwipeRefreshLayout(container.context).apply {
                    tag = page

                    addView(presenter.flipView)
                    // Both spinner positions are pushed down by the header height plus margin, so
                    // the refresh indicator starts below the header.
                    val offset = headerHeight + headerBottomMargin + activity.resources.getDimensionPixelOffset(R.dimen.home_carousel_swipe_refresh_view_animation_offset)
                    setProgressViewOffset(false, offset, activity.resources.getDimensionPixelOffset(R.dimen.pull_to_refresh_endless_bottom_padding) + offset)
                    // UI customization.
                    setColorSchemeResources(R.color.brand_accent)

                    setOnRefreshListener(CarouselSectionRefreshListener(page))
                    // Forwards the section's item events to the fetch indicator on the main
                    // thread, with the subscription bound to this layout.
                    page.section.itemEvents.events()
                            .bindToView(this)
                            .observeOnMainThread()
                            .subscribe(CarouselSectionFetchIndicatorAction(this))
                    container.addView(this)

                    // Registered with the activity here and removed in destroyItem, so the back
                    // listener lives only as long as the page view.
                    page.backPressedListener = CarouselSectionBackPressedListener(presenter).also {
                        activity.addOnBackPressedListener(it)
                    }
                }.also { sectionSwipeRefreshLayout ->

                    val flipView = presenter.flipView

                    // Progress is snapped to 0 or 1 within 0.001 of either end. Flipping toward
                    // page 0 reports it as is, flipping from 0 to 1 reports 1 - progress, so 0.25
                    // becomes 0.75; flips between later pages report nothing.
                    flipView.addOnFlipProgressChangeListener { progressPercentage, fromIndex, toIndex ->
                        val progress = when {
                            progressPercentage < 1e-3 -> 0f // round-up error
                            progressPercentage > 1 - 1e-3 -> 1f // round-up error
                            else -> progressPercentage
                        }
                        when {
                            toIndex == 0 -> onSectionOpenListener.invoke(progress)
                            fromIndex == 0 && toIndex == 1 -> onSectionOpenListener.invoke(1 - progress)
                        }
                        if (toIndex == 0 || fromIndex == 0 && toIndex == 1) {
                            val isToBoardCreatorPage = selectedPosition == defaultPageCount
                            // The else branch is the whole expression progress - 1. With pageGap
                            // 20, flipping to page 0 at progress 0.5 gives -10; flipping from 0 to
                            // 1 at 0.25 gives 20 * -0.75 = -15.
                            val headerTranslation = (pageGap * if (toIndex == 0) -progress else progress - 1).toFloat()

                            // Only when the selected carousel position equals defaultPageCount is
                            // the flipping page itself shifted, and its next neighbour then moves
                            // four times the translation instead of three.
                            if (isToBoardCreatorPage) {
                                sectionSwipeRefreshLayout.translationX = headerTranslation
                            }

                            // The previous neighbour moves three times in the opposite direction,
                            // +30 for -10, and only when its index is at least defaultPageCount.
                            if (selectedPosition > defaultPageCount) {
                                pageViews[selectedPosition - 1]?.translationX = headerTranslation * -3
                            }

                            // The next neighbour moves only while its index stays below count - 1,
                            // so the creator page is never shifted here.
                            if (selectedPosition < count - 1 - 1) {
                                pageViews[selectedPosition + 1]?.translationX =
                                        headerTranslation * when {
                                            isToBoardCreatorPage -> 4
                                            else -> 3
                                        }
                            }
                        }
                    }

                    flipView.setOnPageChangeListener(object : FlipView.OnPageChangeListener {
                        override fun onPageSelected(page: Int) {
                            // Track the flip view only while it is past its first page.
                            activeFlipView = if (page > 0) presenter.flipView else null
                        }
                    })

                    flipView.setBlockParentTouchesAfterFirstPage(true)
                }
            }
        }.apply {
            log.d { "[instantiateItem] $page : NEW (added at $pageIndex)" }

            // Ensure this page is enabled
            isEnabled = pageIndex == selectedPosition
            // Registered under its creation position; getItemPosition moves it after data changes.
            pageViews.put(pageIndex, this)
        }
    }

    override fun destroyItem(container: ViewGroup, pageIndex: Int, obj: Any) {
        // The position mapping goes first; the view's tag then decides which references to
        // release.
        pageViews.remove(pageIndex)
        container.removeView(obj as View)

        val page = obj.tag

        log.d { "[destroyItem] $page : DESTROYED (was at $pageIndex)" }

        when (page) {
            is CarouselPage.ProfileCarouselPage -> profilePage = null

            is CarouselPage.CreatorCarouselPage -> boardCreatorPresenter = null

            is CarouselPage.SectionCarouselPage -> {

                // If the destroyed section was freezing the carousel, the listener is told the
                // section is fully closed and activeFlipView is cleared so transformPage resumes.
                if (activeFlipView != null && activeFlipView == page.presenter?.flipView) {
                    // Restore cover page
                    onSectionOpenListener.invoke(1f)
                    activeFlipView = null
                }
                page.backPressedListener?.also {
                    activity.removeOnBackPressedListener(it)
                }
                page.backPressedListener = null

                // Dropping the presenter from the page model means a later instantiateItem for the
                // same page builds a fresh one.
                page.presenter?.destroy()
                page.presenter = null
            }
        }
    }

    /**
     * Called by the pager for each live view during notifyDataSetChanged; each branch that keeps
     * the view also records it in pageViews at its new position, which setSections relies on after
     * clearing the map.
     */
    override fun getItemPosition(obj: Any): Int {
        val page = (obj as View).tag as CarouselPage
        return when (page) {
            is CarouselPage.ProfileCarouselPage -> {
                // The profile page always keeps its position.
                pageViews.put(initialPage, obj)
                log.d { "[getItemPosition] $page : UNCHANGED"}
                PagerAdapter.POSITION_UNCHANGED
            }

            is CarouselPage.CreatorCarouselPage -> {
                // The creator always moves to the new last position: going from four pages to six,
                // its pageIndex changes from 3 to 5 and 5 is returned.
                val position = count - 1
                pageViews.put(position, obj)

                if (page.pageIndex != position) {
                    log.d { "[getItemPosition] $page : ${page.pageIndex} -> $position"}
                    page.pageIndex = position
                    position
                }
                else {
                    log.d { "[getItemPosition] $page : UNCHANGED"}
                    PagerAdapter.POSITION_UNCHANGED
                }
            }

            is CarouselPage.SectionCarouselPage -> {
                // Current page index if found else POSITION_NONE to signal page removal
                val position = findSectionPosition(page.section.tocSection.remoteid, false)
                // The warning is suppressed because a missing section here means it was removed;
                // POSITION_NONE makes the pager call destroyItem for the view.
                if (position == PagerAdapter.POSITION_NONE) {
                    log.d { "[getItemPosition] $page : REMOVED"}
                    PagerAdapter.POSITION_NONE
                }
                else {
                    pageViews.put(position, obj)

                    if (page.pageIndex != position) {
                        log.d { "[getItemPosition] $page : ${page.pageIndex} -> $position"}
                        page.pageIndex = position
                        position
                    }
                    else {
                        log.d { "[getItemPosition] $page : UNCHANGED"}
                        PagerAdapter.POSITION_UNCHANGED
                    }
                }
            }
        }
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }
    // endregion

    // region Page Indicator configuration
    override fun isFullWidth(pageIndex: Int): Boolean {
        // The creator title at the last position spans the full strip width.
        return isLastPosition(pageIndex)
    }

    override fun isDisabled(pageIndex: Int): Boolean {
        // On tablets the creator title is marked disabled in the strip.
        return AndroidUtil.isTablet() && isLastPosition(pageIndex)
    }

    /**
     * The profile page has no title; section titles are upper-cased, with an ellipsis while
     * displayTitle is null.
     */
    override fun getTitle(position: Int): CharSequence? = pages[position].let { page ->
        when (page) {
            is CarouselPage.ProfileCarouselPage -> {
                null
            }

            is CarouselPage.CreatorCarouselPage -> {
                FlipboardApplication.getInstance().getString(if (AndroidUtil.isTablet()) R.string.switcher_create_new_board else R.string.switcher_create_your_own_magazine)
            }

            is CarouselPage.SectionCarouselPage -> {
                page.section.displayTitle?.toUpperCase() ?: "…"
            }
        }
    }

    fun getElementCount(): Int {
        return count
    }

    /**
     * Profile, cover and creator titles get no offset; every other section title is shifted by
     * pageGap.
     */
    override fun getTitleOffset(pageIndex: Int): Int = when {
        pageIndex == initialPage || pageIndex == defaultPageCount || isLastPosition(pageIndex) -> 0
        else -> pageGap
    }

    /**
     * Returns null for the profile and creator pages.
     */
    fun getSectionAt(position: Int): Section? {
        return (pages[position] as? CarouselPage.SectionCarouselPage)?.section
    }

    /**
     * Linear scan returning the first section page whose section matches the id, cover stories
     * included. With no match it reports a warning listing the adapter's pages and the cached
     * favorites, unless showWarning is false, and returns POSITION_NONE.
     */
    fun findSectionPosition(sectionId: String, showWarning: Boolean = true): Int {
        pages.forEachIndexed { index, page ->
            if (page is CarouselPage.SectionCarouselPage && page.section.matchesRemoteId(sectionId)) {
                return index
            }
        }

        if (showWarning) {
            reportThrowable(RuntimeException("Section not found in Home Carousel"), FlipboardUtil.ErrorSeverity.WARNING,
                    "Looking for section: $sectionId,\nCurrent pages in adapter: $pages,\nCurrent pages in model: ${UserDataCache.favoriteSections}")
        }

        return PagerAdapter.POSITION_NONE
    }


    /**
     * The creator transition spans the final swipe: with count 6, a position of 4 gives 0, 4.5
     * gives 0.5 and 5 gives 1.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Position calculation
        val position = position + positionOffset
        // boardCreatorPagePosition is initialPage + 1 and tocCreatorPagePosition is count - 2.
        // positionOffset is negative before the first, positive after the second and 0 between:
        // with count 6, 4.3 gives 0.3, and initialPage + 0.4 gives -0.6.
        val boardCreatorPagePosition = initialPage + 1f
        val tocCreatorPagePosition = count - 1 - 1f
        val positionOffset = when {
            position < boardCreatorPagePosition -> position - boardCreatorPagePosition
            position > tocCreatorPagePosition -> position - tocCreatorPagePosition
            else -> 0f
        }


        // Updates page header view
        HomeCarouselHeaderView.setProgress(headerView, positionOffset)

        slidingTitleLayout.let {
            // With no creator page instantiated, the strip gets a neutral scale of 1 and offset of
            // 0.
            val indicatorScale = boardCreatorPresenter?.hintScale ?: 1f
            val indicatorOffset = boardCreatorPresenter?.hintOffset ?: 0f
            it.applyPageTransform(positionOffset, indicatorScale, indicatorOffset)
        }

        // Updates profile view
        (1f - JavaUtil.clampFloat(position - initialPage, 0f, 1f)).let { offset ->
            profilePage?.let { profile ->
                if (!profile.isVisible && offset == 1f) {
                    // The offset is 1 only at or before initialPage, so the profile counts as
                    // visible only once fully settled on it; the isVisible flag makes the hint
                    // check run once per arrival.
                    profile.isVisible = true

                    // Show the first profile hint that applies to the current content page
                    if (OnboardingTracker.launchCount >= OnboardingTracker.MIN_LAUNCH_COUNT_FOR_HINTS) {
                        // find picks the first hint, in list order, whose required content page is
                        // the one shown and which HintManager still allows.
                        val hint = listOf(
                                Hint.TOC_TILE_OPTIONS,
                                Hint.MAGAZINE_TILE_OPTIONS
                                ).find {
                                    profile.contentPage == it.requiredContentPage && HintManager.getInstance().shouldShowHint(it.hintType)
                                }

                        if (hint != null) {
                            val anchor = profile.viewFlipper.findViewById<View>(hint.anchorViewId)
                            // When the anchor view is absent from the current profile content, no
                            // popover is shown.
                            if (anchor != null) {
                                // Build popup window if there exists a profile hint.
                                val button = LayoutInflater.from(profile.context).inflate(R.layout.hint_popover_button, null) as TextView
                                button.setText(hint.hintStringResId)

                                PopoverWindow(profile.context, anchor, button,
                                        PopoverWindow.Orientation.VERTICAL,
                                        ContextCompat.getColor(profile.context, R.color.brand_accent),
                                        ProfileHintAnchorClickAction(anchor)).apply {
                                    dismissOnContentTouch = true
                                    setOnDismissListener(ProfileHintDismissListener(hint))
                                    show()
                                    UsageHelper.startUsageEventFor(hint.usageType, FlipboardManager.isFirstLaunch)
                                }
                            }
                        }
                    }
                }
                else if (profile.isVisible && offset != 1f) {
                    // Leaving the profile hides the search input box of the activity found from
                    // the profile view.
                    profile.isVisible = false
                    AndroidUtil.hideSearchInputBox(profile.findActivity() as Activity)
                }
            }

        }

        // Updates creator view
        JavaUtil.clampFloat(position + 1 - (count - 1), 0f, 1f).let { offset ->
            boardCreatorPresenter?.updateTransition(offset)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        // Not used but mandatory
    }

    override fun onPageSelected(position: Int) {
        // Stored before enabling so the flip listeners and relative transforms use the new
        // position.
        selectedPosition = position
        updateEnabledState(position)
    }

    private fun updateEnabledState(position: Int) {
        // To disable actions within hosted views set enabled=false on adjacent views to prevent a
        // HostedView from receiving any sort of touch events.
        if (pageViews[position] != null) {
            pageViews[position].isEnabled = true
        }
        // At the first position this key is -1, which the SparseArray reads as null, so the step
        // is skipped.
        if (pageViews[position - 1] != null) {
            pageViews[position - 1].isEnabled = false
        }
        if (pageViews[position + 1] != null) {
            pageViews[position + 1].isEnabled = false
        }
    }

    private fun updateAllPageTransforms() {
        ((0..(pageViews.size() - 1))).forEach { i ->
            val pagePosition = pageViews.keyAt(i)
            val page = pageViews[pagePosition]
            // Relative position is the view's index minus the selected one, the same value the
            // pager passes during scrolls; the page right of the selected one gets 1.
            transformPage(page, pagePosition - selectedPosition.toFloat())
        }
    }

    /**
     * position is relative to the current page: 0 centered, -1 one page left, 1 one page right.
     * The profile page, the only other tag, is never translated.
     */
    override fun transformPage(view: View, position: Float) {
        // Pages keep their translation while a section's flip view is past its first page.
        if (activeFlipView != null) {
            return
        }

        val tag = view.tag
        if (tag is CarouselPage.CreatorCarouselPage) {
            // A creator at index 2, where it lands when no sections were given, moves three gaps
            // per page, otherwise two; with pageGap 20 and position 0.5 that is -30 or -20.
            view.translationX = when (tag.pageIndex) {
                2 -> -3f * position * pageGap
                else -> -2f * position * pageGap
            }
        } else if (tag is CarouselPage.SectionCarouselPage) {
            val isForward = position >= 0f
            // The last section is the page just before the creator.
            val lastSectionIndex = count - 2
            val pageIndex = tag.pageIndex
            // Pages at or right of center take the forward branch. For the cover with pageGap 20,
            // position 0.5 holds it at -20, while -0.5 gives -4 * -0.5 * 20 - 20 = 20, or 10 with
            // the factor -3 when it is also the last section.
            view.translationX = when (pageIndex) {
                // Cover page
                1 -> if (isForward) {
                    -pageGap.toFloat()
                } else if (tag.pageIndex == lastSectionIndex) {
                    -3f * position * pageGap - pageGap
                } else {
                    -4f * position * pageGap - pageGap
                }
                // First section page
                2 -> if (isForward) {
                    -4f * position * pageGap
                } else if (tag.pageIndex == lastSectionIndex) {
                    -2f * position * pageGap
                } else {
                    -3f * position * pageGap
                }
                // Last section page moving backwards moves slower than the others
                else -> if (pageIndex == lastSectionIndex && !isForward) {
                    -2f * position * pageGap
                } else {
                    -3f * position * pageGap
                }
            }
        }
    }
    // endregion
}
