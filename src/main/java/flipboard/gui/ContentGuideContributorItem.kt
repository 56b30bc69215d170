package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import butterknife.a

class ContentGuideContributorItem(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.search_result_typeahead, parent, false)) {

    val resultIcon: ImageView by a(R.id.result_icon)
    val titleText: UsernameTextView by a(R.id.result_text)
    val subTitleText: FLStaticTextView by a(R.id.result_type)

}
