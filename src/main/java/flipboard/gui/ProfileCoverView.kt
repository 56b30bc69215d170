/*
 * Builds a profile tab header that shows either an empty-state panel (icon, title, subtitle) or a
 * cover made from one feed item (image, title, publisher). The constructor inflates the layout
 * into this frame, and the view fields are bound lazily from that layout, so they must not be
 * touched before inflation. Callers fill a panel through showZeroState or setCover and pick the
 * visible panel with setStates; the fill methods never change visibility themselves.
 */
package flipboard.gui

import flipboard.app.R
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import butterknife.bindView

import flipboard.gui.section.ItemDisplayUtil
import flipboard.model.FeedItem
import flipboard.toolbox.setTextOrHide
import flipboard.util.Load

class ProfileCoverView : FrameLayout {
    private val zeroStateLayout: View by bindView(R.id.tab_zero_state_layout)
    private val zeroStateImage: ImageView by bindView(R.id.tab_zero_state_image)
    private val zeroStateTitleTextView: TextView by bindView(R.id.tab_zero_state_title)
    private val zeroStateSubtitleTextView: TextView by bindView(R.id.tab_zero_state_subtitle)
    private val coverLayout: View by bindView(R.id.tab_cover_layout)
    private val coverImage: ImageView by bindView(R.id.tab_cover_image)
    private val coverTitleTextView: TextView by bindView(R.id.tab_cover_title)
    private val coverPublisherTextView: TextView by bindView(R.id.tab_cover_publisher)

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.profile_cover_view, this)
    }

    /**
     * A null icon clears the image; title and subtitle go straight to setTextOrHide.
     */
    fun showZeroState(icon: Drawable?, title: String?, subtitle: String?) {
        zeroStateImage.setImageDrawable(icon)
        zeroStateTitleTextView.setTextOrHide(title)
        zeroStateSubtitleTextView.setTextOrHide(subtitle)
    }

    /**
     * With a null item, a null URL is passed to the loader with the dark placeholder color, and
     * the title and publisher are given null. The publisher is the author section link's title
     * unless that title contains the filtered host string or is missing, in which case the item's
     * source name is used; for example, a link titled "Tech Daily" is shown as is.
     */
    fun setCover(item: FeedItem?) {
        val context = context
        val coverImageUrl = item?.availableImage
        Load.createLoader(context).placeholder(R.color.placeholder_column_dark).load(coverImageUrl).into(coverImage)
        coverTitleTextView.setTextOrHide(item?.title)
        val sectionLink = item?.authorSectionLink
        var publisher = sectionLink?.title
        if (publisher != null && publisher.contains("cdn.example")) {
            // Author titles that are CDN host names are not shown.
            publisher = null
        }
        // The fallback runs only when an item exists, so a null item leaves the publisher null.
        if (publisher == null && item != null) {
            publisher = ItemDisplayUtil.getSourceName(item)
        }
        coverPublisherTextView.setTextOrHide(publisher)
    }

    /**
     * Exactly one panel is visible afterwards: true shows the zero-state panel and removes the
     * cover from layout with GONE, and false does the reverse.
     */
    fun setStates(isZeroState: Boolean) {
        if (isZeroState) {
            zeroStateLayout.visibility = View.VISIBLE
            coverLayout.visibility = View.GONE
        } else {
            zeroStateLayout.visibility = View.GONE
            coverLayout.visibility = View.VISIBLE
        }
    }
}
