/*
 * Builds the overlay layer of a promoted item. It first adds a dimmed full-size image when the
 * item is an image, then adds one image or text view for each overlay customization whose target
 * page index equals this view's index. Each overlay's gravity and margins come from its alignment
 * strings and insets, scaled to the content bounds. `setIndex` and `setContentBounds` must be
 * called before `bind`, because `setOverlays` reads `pageIndex`, `contentTop` and `contentHeight`
 * only at that point. Overlays with a click-out URL open it through the ad manager when the item
 * has a flint ad, and otherwise through the URL handler or a plain view intent.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.util.Load

class OverlayItemView @JvmOverloads constructor(context: Context) : FrameLayout(context), SectionViewHolder {
        private lateinit var feedItem: FeedItem
        private lateinit var section: Section
        /**
         * Pixel offset where usable content starts; 0 until `setContentBounds` is called.
         */
        private var contentTop: Int = 0
        private var pageIndex: Int = 0
        /**
         * Defaults to the screen height, which gives the vertical scale `ratio` a value of 1 until
         * bounds are set.
         */
        private var contentHeight: Int = AndroidUtil.getScreenHeight()
        /**
         * Added to every inset before conversion to pixels.
         */
        val FIXED_INSET = 12
        /**
         * Shrinks overlay font sizes, e.g. 20 becomes 18.
         */
        val FIXED_TEXT_MULTIPLIER = 0.9

        init {
            // -1 matches only customizations targeting -1 until `setIndex` changes it.
            pageIndex = -1
            background = ColorDrawable(Color.TRANSPARENT)
        }
        override fun getActionView(index: Int): View? {
            return null
        }

        override fun bind(section: Section, item: FeedItem) {
            this.feedItem = item
            this.section = section

            // The image is added before the overlays, so it sits beneath them.
            if (item.isImage) {
                val imageView = FLMediaView(context)
                imageView.setForeground(ColorDrawable(ContextCompat.getColor(context, R.color.black_95_transparent)))

                Load.createLoader(context)
                        .load(item.image)
                        .into(imageView)
                addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }
            // A null customization list is treated as empty.
            setOverlays(item.overlayCustomizations ?: emptyList())
        }

        private fun setOverlays(overlays: List<OverlayCustomizations>) {
            overlays.forEach { overlayCustomization ->
            if (overlayCustomization.targetMultipageIndex == pageIndex) {

                // Image wins when both image and text are set; with neither, no view is made and
                // the customization is skipped.
                val view = when {
                    overlayCustomization.image != null -> {
                        FLMediaView(context).apply {
                                // No-crop images keep their natural size inside the view; others
                                // are fitted to the view bounds with FIT_CENTER.
                                if (overlayCustomization.image!!.noCrop()) {
                                    setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                                    Load.createLoader(context)
                                                .load(overlayCustomization.image)
                                                .into(this)
                                } else {
                                    setScaleType(ImageView.ScaleType.FIT_CENTER)
                                    Load.createLoader(context)
                                                .load(overlayCustomization.image)
                                                .fit()
                                                .into(this)
                                }
                            }
                    }
                    overlayCustomization.text != null -> {
                            FLStaticTextView(context).apply {
                                setText(overlayCustomization.text)
                                // The typeface changes only when both weight and type are present.
                                if (overlayCustomization.fontWeight != null && overlayCustomization.fontType != null) {
                                    setTypeface(FlipboardManager.getTypefaceByWeightAndType(overlayCustomization.fontWeight!!, overlayCustomization.fontType!!))
                                }
                                setLineSpacingMultiplier(overlayCustomization.lineHeightMultiple)
                                setTextColor(ContextCompat.getColor(context, R.color.status_gray))
                                // `toInt` truncates, e.g. size 15 gives 13.5 and then 13.
                                setTextSize2(TypedValue.COMPLEX_UNIT_DIP, (overlayCustomization.fontSize * FIXED_TEXT_MULTIPLIER).toInt())
                            }
                        }

                        else -> null
                }

                view?.apply {
                    // Only customizations with a click-out URL become clickable.
                    overlayCustomization.clickOutURL?.let { url ->
                        setOnClickListener {

                            feedItem.flintAd?.let { flintAd ->
                                FLAdManager.openAdLink(context, section, flintAd, url)
                                FLAdManager.trackClick(flintAd.click_value, flintAd.click_tracking_urls)
                            } ?: run {
                                // If the URL handler does not take the link, a generic view intent
                                // opens it.
                                if (!FlipboardUrlHandler.handleUrl(context, Uri.parse(url), "advertisement", null)) {
                                    context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
                                }
                            }
                        }
                    }
                }
                view?.let {
                    val layoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                    // A missing or unrecognized alignment leaves 0, so no gravity is set on that
                    // axis.
                    var vAlign = 0
                    overlayCustomization.verticalAlignment?.let {
                        when (it) {
                            "top" -> vAlign = Gravity.TOP
                            "center" -> vAlign = Gravity.CENTER_VERTICAL
                            "bottom" -> vAlign = Gravity.BOTTOM
                        }
                    }

                    var hAlign = 0
                    overlayCustomization.horizontalAlignment?.let {
                        when (it) {
                            "left" -> hAlign = Gravity.LEFT
                            "center" -> hAlign = Gravity.CENTER_HORIZONTAL
                            "right" -> hAlign = Gravity.RIGHT
                        }
                    }
                    // Example: "bottom" and "right" give BOTTOM or RIGHT.
                    layoutParams.gravity = vAlign or hAlign
                    var leftInset = overlayCustomization.leftInset
                    var rightInset = overlayCustomization.rightInset

                    // Centered images drop their side insets; centered text uses the larger side
                    // inset on both sides, e.g. left 8 and right 20 become 20 and 20.
                    if (hAlign == Gravity.CENTER_HORIZONTAL) {
                        if (overlayCustomization.image != null) {
                            leftInset = 0f
                            rightInset = 0f
                        } else if (rightInset > leftInset) {
                            leftInset = rightInset
                        } else {
                            rightInset = leftInset
                        }
                    }
                    // Example: content height 1600, top 200 and screen 1800 give a working height
                    // of 1400 and a ratio of about 0.78.
                    val workingHeight = contentHeight - contentTop
                    val ratio = workingHeight.toFloat() / AndroidUtil.getScreenHeight().toFloat()

                    // Horizontal margins are not scaled by `ratio`; only the vertical insets are.
                    layoutParams.leftMargin = AndroidUtil.toPixels(leftInset + FIXED_INSET)
                    layoutParams.rightMargin = AndroidUtil.toPixels(rightInset + FIXED_INSET)
                    // The vertical inset is scaled by `ratio`, has the fixed inset added, and is
                    // then passed to `toPixels` with the working height.
                    var topInset = AndroidUtil.toPixels(overlayCustomization.topInset * ratio + FIXED_INSET, workingHeight)
                    // Keep top-aligned overlays below the content top
                    if (vAlign == Gravity.TOP && topInset < contentTop) {
                        // The content top is added rather than substituted, e.g. 50 with a top of
                        // 200 becomes 250.
                        topInset += contentTop
                    }
                    layoutParams.topMargin = topInset
                    layoutParams.bottomMargin = AndroidUtil.toPixels(overlayCustomization.bottomInset * ratio + FIXED_INSET, workingHeight)
                    // An explicit maximum size applies only when both width and height are
                    // positive. Otherwise an image's original size, scaled by `scaleFor`, sets the
                    // layout size, and text stays WRAP_CONTENT.
                    if (overlayCustomization.imageMaxWidth > 0f && overlayCustomization.imageMaxHeight > 0f) {
                        layoutParams.width = AndroidUtil.toPixels(overlayCustomization.imageMaxWidth)
                        layoutParams.height = AndroidUtil.toPixels(overlayCustomization.imageMaxHeight, contentHeight)
                    } else if (overlayCustomization.image != null) {
                        val scale = AndroidUtil.scaleFor(overlayCustomization.image.original_width, overlayCustomization.image.original_height)
                        layoutParams.width = AndroidUtil.toWidthPixels(overlayCustomization.image.original_width * scale)
                        layoutParams.height = AndroidUtil.toWidthPixels(overlayCustomization.image.original_height * scale, contentHeight)
                    }
                    addView(it, layoutParams)
                }
            }
        }
    }

    /**
     * Must be called before `bind`; changing it later does not rebuild overlays that are already
     * added.
     */
    fun setIndex(pageNumber: Int) {
        pageIndex = pageNumber
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): OverlayItemView {
        return this
    }

    override fun isSticky(): Boolean {
        return false
    }


    /**
     * Must be called before `bind`; views already laid out keep the margins computed from the old
     * bounds.
     */
    fun setContentBounds(contentTopPx: Int, contentHeightPx: Int) {
        contentTop = contentTopPx
        contentHeight = contentHeightPx
    }

    /**
     * Overlays have no action views, so there is nothing to attach.
     */
    override fun setActionClickListener(index: Int, onClickListener: View.OnClickListener) {

    }

    /**
     * Returns false because top padding is not applied to this view.
     */
    override fun setContentTopPadding(top: Int): Boolean {
        return false
    }
}
