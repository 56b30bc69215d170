package flipboard.gui

import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A choice in a list of options (e.g. where to take an avatar from), run by [action] when picked.
 */
sealed class Option(val action: () -> Unit) {

    /** An option showing the avatar [imageUrl] of a signed-in account called [name]. */
    class AccountOption(val name: String?, val imageUrl: String?, action: () -> Unit) : Option(action)

    /** An option showing the string [title] beside the icon [iconRes]. */
    class PhotoOption(@StringRes val title: Int, @DrawableRes val iconRes: Int, action: () -> Unit) : Option(action)
}

/**
 * The row of an [Option] in a list: an icon and a title. The row view keeps the holder as its tag.
 */
class OptionRowViewHolder(parent: ViewGroup?) {
    val view: View
    val image: ImageView
    val title: TextView

    init {
        val context = parent!!.context
        val density = context.resources.displayMetrics.density
        val padding = (16 * density).toInt()
        val iconSize = (40 * density).toInt()

        image = ImageView(context)
        image.scaleType = ImageView.ScaleType.CENTER_INSIDE
        title = TextView(context)
        title.setPadding(padding, 0, 0, 0)

        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(padding, padding / 2, padding, padding / 2)
        row.addView(image, LinearLayout.LayoutParams(iconSize, iconSize))
        row.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.tag = this
        view = row
    }
}
