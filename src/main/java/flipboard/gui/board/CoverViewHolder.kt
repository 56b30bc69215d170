/*
 * Holds the child views of an inflated carousel cover, each resolved by id from itemView through
 * bindView delegates. The overflow button, the title and the inside label are exposed directly.
 * The background media view, the smart icon and the sources text are private fields reached
 * through getter methods.
 */
package flipboard.gui.board

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import butterknife.bindView
import flipboard.app.R
import flipboard.gui.FLMediaView

internal class CoverViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val backgroundImageView: FLMediaView by bindView(R.id.background_image_view)
    internal val overflowButton: ImageView by bindView(R.id.section_cover_menu_button)
    private val smartIcon: ImageView by bindView(R.id.smart_icon)
    internal val articleTitleView: TextView by bindView(R.id.section_cover_article_title)
    private val sourcesView: TextView by bindView(R.id.section_cover_sources)
    internal val insideTextView: TextView by bindView(R.id.section_cover_inside_title)


    fun getBackgroundMediaView(): FLMediaView {
        return backgroundImageView
    }

    fun getSmartIconView(): ImageView {
        return smartIcon
    }

    fun getSourcesTextView(): TextView {
        return sourcesView
    }
}
