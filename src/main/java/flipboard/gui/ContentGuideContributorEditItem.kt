/*
 * Holds the edit row of the contributor panel and exposes its edit button, so the adapter can show
 * or hide it and attach a tap action.
 */
package flipboard.gui

import flipboard.app.R
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import butterknife.bindView

class ContentGuideContributorEditItem(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.content_guide_contributor_edit_item, parent, false)) {

    val contributorEditButton: FLTextView by bindView(R.id.contributor_edit)

}
