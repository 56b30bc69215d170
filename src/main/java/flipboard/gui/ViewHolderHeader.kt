/*
 * Holds a header row inflated from the header title cell layout, whose title gets the regular
 * header text size and the app's normal typeface once, when the holder is created.
 */
package flipboard.gui

import flipboard.app.R
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup

import butterknife.bindView

import flipboard.service.FlipboardManager

class ViewHolderHeader(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from((parent.context)).inflate(R.layout.header_title_list_cell, parent, false)) {
    val title: FLTextView by bindView(R.id.title)

    init {
        // The dimension is read in pixels, so the unit is COMPLEX_UNIT_PX to avoid scaling it
        // again.
        title.setTextSize2(TypedValue.COMPLEX_UNIT_PX, parent.resources.getDimensionPixelSize(R.dimen.header_title_table_textsize_regular))
        title.typeface = FlipboardManager.instance.normalTypeface
    }
}
