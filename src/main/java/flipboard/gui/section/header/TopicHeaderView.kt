/*
 * Fills a section header with a title, a description and an image, each taken from the section
 * itself or, when that is null, from its tocSection. The three child views are looked up once
 * inflation finishes, so setItem can be called only after onFinishInflate has run.
 */
package flipboard.gui.section.header

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.service.Section
import flipboard.toolbox.setTextOrHide
import flipboard.util.Load

/**
 * Header of a topic section: the topic's image, title and description.
 */
class TopicHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private lateinit var imageView: ImageView
    private lateinit var titleView: TextView
    private lateinit var descriptionView: TextView

    override fun onFinishInflate() {
        super.onFinishInflate()
        // requireViewById throws when an id is missing from the inflated layout, so a layout
        // without these three views fails here rather than later in setItem.
        imageView = requireViewById(R.id.topic_header_image)
        titleView = requireViewById(R.id.topic_header_title)
        descriptionView = requireViewById(R.id.topic_header_description)
    }

    fun setItem(section: Section) {
        // section.title wins, and tocSection.title is used only when it is null, not when it is
        // empty.
        titleView.setTextOrHide(section.title ?: section.tocSection.title)
        descriptionView.setTextOrHide(section.tocSection.description)
        val image = section.meta.topicImage ?: section.tocSection.image
        if (image != null && image.hasValidUrl()) {
            // Visibility is set back to VISIBLE because an earlier call with no usable image may
            // have left the view GONE.
            imageView.visibility = VISIBLE
            Load.createLoader(context).loadImage(image).intoImageView(imageView)
        } else {
            // An image that is absent or has no valid URL removes the view from the layout instead
            // of leaving a blank slot.
            imageView.visibility = GONE
        }
    }
}
