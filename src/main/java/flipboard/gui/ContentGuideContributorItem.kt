/*
 * Holds one contributor or invite row and reuses the search result layout. The adapter fills the
 * icon, title and subtitle views on each bind.
 */
package flipboard.gui

import flipboard.app.R
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import butterknife.bindView

class ContentGuideContributorItem(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.search_result_typeahead, parent, false)) {

    val resultIcon: ImageView by bindView(R.id.result_icon)
    val titleText: UsernameTextView by bindView(R.id.result_text)
    val subTitleText: FLStaticTextView by bindView(R.id.result_type)

}
