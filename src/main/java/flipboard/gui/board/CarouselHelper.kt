/*
 * Builds and maintains the cover page shown first in a section's flip carousel, and shows the
 * cover's overflow menu. createSectionCover inflates the cover, fills it through updateCover, and
 * re-runs updateCover when the section finishes a fresh fetch or its metadata changes. A
 * flip-progress listener scales and moves the cover and every other page while the user flips
 * between the cover and page 1. The file-level coverVideoPlaying flag is shared by every cover
 * built here and decides, in updateCover, whether the looping video or the cover image is shown.
 */
package flipboard.gui.board

import android.animation.FloatEvaluator
import android.view.View
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.flip.PageWrapper
import flipboard.gui.FLFlippableVideoView
import flipboard.json.JsonSerializationWrapper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.setTextOrHide
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.util.ActionSheet
import flipboard.util.ActionSheet.Companion.addActionFromResource
import flipboard.util.FlipboardUtil
import flipboard.util.bindToView
import flipboard.util.reportThrowable
import flipboard.util.Load

/**
 * Shared by every cover. Once it is set, cover-stories covers keep the video until a fresh fetch
 * ends or resetCoverVideo clears the flag.
 */
private var coverVideoPlaying: Boolean = false

/**
 * One evaluator is shared by every call to evaluateProgress.
 */
private val floatEvaluator = FloatEvaluator()

fun createSectionCover(activity: FlipboardActivity, flipView: FlipView, section: Section): View {
    val carouselMargin = activity.resources.getDimensionPixelSize(R.dimen.carousel_margin)
    val statusHeight = activity.resources.getDimensionPixelSize(R.dimen.status_bar_height)
    val sectionSwitcherSpacing = activity.resources.getDimensionPixelSize(R.dimen.section_switcher_spacing)
    val sectionSwitcherMargin = activity.resources.getDimensionPixelSize(R.dimen.section_switcher_margin)
    val coverParent = activity.layoutInflater.inflate(R.layout.home_carousel_cover, null)
    // The holder resolves the child views by id from the inflated layout.
    val viewHolder = CoverViewHolder(coverParent)

    updateCover(activity, viewHolder, section)

    section.itemEvents.events().observeOnMainThread()
            .bindToView(viewHolder.itemView)
            .subscribe {
                // Only a completed fetch that is not a load-more counts, so paging in extra items
                // does not rebuild the cover.
                if (it.message === Section.SectionItemMessage.FETCH_ENDED && !it.isMore) {
                    // Cleared first, so updateCover makes a new choice between video and image
                    // instead of keeping the video.
                    coverVideoPlaying = false
                    updateCover(activity, viewHolder, section)
                }
            }
    section.events.observe().observeOnMainThread()
            .bindToView(viewHolder.itemView)
            .subscribe{
                if (it is Section.SectionEvent.MetaModified) {
                    updateCover(activity, viewHolder, section)
                }
            }

    viewHolder.overflowButton.setOnClickListener {
        showOverflowMenu(activity, section, MethodEventData.overflow_menu)
    }
    viewHolder.getBackgroundMediaView().setOnClickListener {
        // Page 0 is the cover, so page 1 exists only when the adapter holds more than one page.
        // Otherwise the tap is reported as a warning with section diagnostics and nothing flips.
        if (flipView.adapter.count > 1) {
            flipView.flipToPage(1, true)
        } else {
            reportThrowable(RuntimeException("Trying to flip into empty magazine"),
            FlipboardUtil.ErrorSeverity.WARNING,
            "Section has " + section.items.size + " items. Adapter count is " + flipView.adapter.count + ". EOF: " +
                    section.noMoreItems + ". \n\nSection:\n " + JsonSerializationWrapper.toJson(section.tocSection))
        }
    }
    viewHolder.getBackgroundMediaView().setOnLongClickListener {
        showOverflowMenu(activity, section, MethodEventData.long_press)
        // Returning true consumes the long press, so no click follows it.
        true
    }

    // Allocated once and passed in on every progress callback.
    val startPoint = IntArray(2)
    // Scales the cover and the other pages while flipping between the cover and the first page
    val listener = FlipView.OnFlipProgressChangeListener { progress, fromItemIndex, toItemIndex ->
        if (toItemIndex == 0 || 0 == fromItemIndex && toItemIndex == 1) {
            // The progress is flipped when heading to the cover, so 0 always means resting on the
            // cover and 1 means resting on page 1. Example: 0.25 of the way toward the cover
            // becomes 0.75.
            val progress = if (toItemIndex == 0) 1 - progress else progress
            val endPoint = AndroidUtil.getRelativeLocation(viewHolder.getBackgroundMediaView(), flipView, startPoint)
            // The item view's current translationY is subtracted, so the shift applied on the
            // previous callback is not counted again.
            val translationY = endPoint[1] - viewHolder.itemView.translationY
            // This grows the cover from 1 toward the size of the flip view. Example: with a
            // flipView 1080 wide and a media view 900 wide, the end scale is 1.2, and at progress
            // 0.5 the scale is 1.1.
            viewHolder.itemView.scaleX = evaluateProgress(progress, 1f, flipView.width.toFloat() / viewHolder.getBackgroundMediaView().width.toFloat())
            viewHolder.itemView.scaleY = evaluateProgress(progress, 1f, flipView.height.toFloat() / viewHolder.getBackgroundMediaView().height.toFloat())
            viewHolder.itemView.translationY = -progress * translationY
            // The inverse ratio is used for the other pages. With the same widths, they start at
            // about 0.833 and reach 1 at progress 1.
            val startScale = viewHolder.getBackgroundMediaView().width.toFloat() / flipView.width
            (0 ..flipView.childCount - 1).forEach {
                val wrapper = flipView.getChildAt(it) as PageWrapper
                // The cover's own wrapper carries coverTag and is skipped, because the cover is
                // scaled through its item view above.
                if (wrapper.view.tag != coverTag) {
                    wrapper.scaleX = evaluateProgress(progress, startScale, 1f)
                    wrapper.scaleY = wrapper.scaleX
                }
            }
        }
    }
    flipView.addOnFlipProgressChangeListener(listener)
    // On detach, the flip listener is removed, so the flipView stops driving a cover that has left
    // the window. This attach-state listener also removes itself.
    viewHolder.itemView.addOnAttachStateChangeListener(object: View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}

        override fun onViewDetachedFromWindow(v: View) {
            v.removeOnAttachStateChangeListener(this)
            flipView.removeOnFlipProgressChangeListener(listener)
        }
    })

    // We wrap page in FrameLayout
    val root = FrameLayout(activity)
    // The top padding stacks the carousel margin, the status bar height and the section switcher
    // spacing.
    root.setPadding(0, carouselMargin + statusHeight + sectionSwitcherSpacing, 0, 0)
    // Clipping is off here and on the inner parent, so the scaled and translated cover can draw
    // outside the padded bounds.
    root.clipChildren = false
    root.clipToPadding = false
    root.tag = coverTag

    val parent = FrameLayout(activity)
    // The horizontal padding is twice the switcher margin on each side. The bottom padding is one
    // margin.
    parent.setPadding(sectionSwitcherMargin * 2, 0, sectionSwitcherMargin * 2, sectionSwitcherMargin)
    parent.clipChildren = false
    parent.clipToPadding = false

    parent.addView(viewHolder.itemView)
    root.addView(parent)
    return root
}

/**
 * This is the tag the flip listener uses to recognise the cover wrapper. Other code reads it
 * through getCoverTag.
 */
private var coverTag = "home_carouse_cover"

internal fun updateCover(activity: FlipboardActivity, viewHolder: CoverViewHolder, section: Section) {
    val tocItem = section.tocItem
    // The video is used only for cover-stories sections, and only while it is already playing or
    // injection is enabled. Every other case falls through to the image branch.
    if (section.isCoverStories && (coverVideoPlaying || FlipboardManager.isInjectionEnabled)) {
        // The video is added at index 0 only when the media view has no children, so repeated
        // updates do not stack videos.
        if (viewHolder.getBackgroundMediaView().childCount == 0) {
            viewHolder.getBackgroundMediaView().apply {
                val videoView = FLFlippableVideoView(activity)
                videoView.setAutoPlay(true)
                videoView.setShouldTransform(false)
                videoView.setVideoUrl("android.resource://" + activity.packageName + "/" + R.raw.cover_injection_video)
                videoView.setLooping(true)
                addView(videoView, 0)
            }
        }
        coverVideoPlaying = true
    } else {
        // A leftover video at index 0 is removed before the image or the placeholder background is
        // applied.
        if (viewHolder.getBackgroundMediaView().getChildAt(0) is FLFlippableVideoView) {
            viewHolder.getBackgroundMediaView().removeViewAt(0)
        }
        val coverImage = tocItem?.availableImage
        if (coverImage != null) {
            Load.createLoader(activity).setPlaceholderResId(R.color.transparent_black_10)
                    .loadImage(coverImage)
                    .intoMediaView(viewHolder.getBackgroundMediaView())
        } else {
            viewHolder.getBackgroundMediaView().setBackgroundResource(R.color.transparent_black_10)
        }
    }
    viewHolder.articleTitleView.setTextOrHide(tocItem?.title)
    // The inside label is hidden exactly when there is no title, whether the title is null or
    // empty.
    viewHolder.insideTextView.visibility = if (tocItem?.title.isNullOrEmpty()) View.GONE else View.VISIBLE
    // Entries equal to the section's own display title are dropped, and the rest are deduplicated.
    // Example: topics [X] plus publishers [Y, X] with display title X gives {Y}.
    val sources = (section.getTopicTitles() + section.getPublishers() + section.getSites())
            .filter { it != section.getDisplayTitle() }
            .distinct()
            .toSet()
    if (sources.isEmpty()) {
        viewHolder.getSourcesTextView().text = null
        // INVISIBLE keeps the view's space in the layout, unlike GONE.
        viewHolder.getSourcesTextView().visibility = View.INVISIBLE
    } else {
        // The edit-cover text is appended when the section has more items than listed sources.
        // Example: 10 items and 3 sources add it, and 3 items and 3 sources do not.
        val appendix = if (section.items.size > sources.size)
                " " + activity.getString(R.string.edit_cover)
            else
                ""
        viewHolder.getSourcesTextView().text = sources.joinToString(postfix = appendix)
        viewHolder.getSourcesTextView().visibility = View.VISIBLE
    }
    // The smart icon shows only for boards that are not unrooted. Magazines and all other sections
    // hide it.
    if (section.isBoard || section.isMagazine) {
        if (section.isBoard && !section.isUnrootedBoard) {
            viewHolder.getSmartIconView().visibility = View.VISIBLE
            viewHolder.getSmartIconView().setOnClickListener {
                showCustomizationSheet(activity, section, MethodEventData.cover, "home_carousel")
            }
        } else {
            viewHolder.getSmartIconView().visibility = View.GONE
        }
    } else {
        viewHolder.getSmartIconView().visibility = View.GONE
    }
}

/**
 * Board or magazine options come first, then reorder, which is always added. Section options are
 * added last, and never for cover stories.
 */
fun showOverflowMenu(activity: FlipboardActivity, section: Section, navMethod: MethodEventData) {
    val actionSheet = ActionSheet(activity)
    if (section.isBoard) {
        actionSheet.addBoardCarouselOverflowOptions(activity, section, navMethod, "home_carousel")
    } else if (section.isMagazine) {
        actionSheet.addMagazineCarouselOverflowOptions(activity, section, navMethod, "home_carousel")
    }

    actionSheet.addActionFromResource(R.string.reorder_section) {
        activity.bottomSheetLayout.dismissSheet()
        // The bottom sheet is dismissed before the reorder sheet opens.
        FavoritesReorderPresenter(activity, section, navMethod).showReorderSheet()
    }
    if (!section.isCoverStories) {
        actionSheet.showSectionOptions(activity, section, navMethod, "home_carousel")
    }
    actionSheet.show()
}

fun getCoverTag(): String = coverTag

/**
 * After this, the next updateCover shows the image, unless injection is enabled.
 */
fun resetCoverVideo() {
    coverVideoPlaying = false
}

/**
 * This interpolates linearly: start + fraction × (end − start). Example: fraction 0.5 from 1 to
 * 1.2 gives 1.1.
 */
fun evaluateProgress(fraction: Float, startValue: Float, endValue: Float): Float {
    return floatEvaluator.evaluate(fraction, startValue, endValue)
}
