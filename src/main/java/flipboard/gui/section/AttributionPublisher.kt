/*
 * Text view that shows an item's byline, built by ItemDisplayUtil.buildByline, in white when
 * inverted and dark gray otherwise. bind stores the section and item and rebuilds the text.
 * setInverted rebuilds it only when the flag actually changes.
 */
package flipboard.gui.section

import flipboard.app.R
import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet

import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section

class AttributionPublisher : FLTextView, Attribution {
    private var inverted: Boolean = false
    private var item: FeedItem? = null
    private var section: Section? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        this.updateText()
    }

    private fun updateText() {
        // The if-expression sets the view's text color and also yields that same color as
        // buildByline's last argument, so the view and the byline always agree. Before bind, the
        // section and item passed here are null.
        setText(ItemDisplayUtil.buildByline(context, this.section, this.item, if (this.inverted) {
            setTextColor(ContextCompat.getColor(context, R.color.white))
            ContextCompat.getColor(context, R.color.white)
        } else {
            setTextColor(ContextCompat.getColor(context, R.color.gray_dark))
            ContextCompat.getColor(context, R.color.gray_dark)
        }))
    }

    override fun setInverted(inverted: Boolean) {
        // Setting the same value again is a no-op, so the byline is not rebuilt needlessly.
        if (this.inverted != inverted) {
            this.inverted = inverted
            this.updateText()
        }
    }
}
