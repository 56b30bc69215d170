package flipboard.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R

/**
 * The views of one action row of an [ActionSheet]: icon, title, optional subtitle and navigation chevron.
 */
class ActionItemViewHolder(parent: ViewGroup) {
    val rootView: View = LayoutInflater.from(parent.context).inflate(R.layout.action_sheet_item, parent, false)
    val iconView: ImageView = rootView.findViewById<ImageView>(R.id.action_sheet_item_icon)!!
    val titleView: TextView = rootView.findViewById<TextView>(R.id.action_sheet_item_title)!!
    val subtitleView: TextView = rootView.findViewById<TextView>(R.id.action_sheet_item_subtitle)!!
    val chevronView: View = rootView.findViewById<View>(R.id.action_sheet_item_chevron)!!
}
