/*
 * Lists feed items as RecyclerView grid cells, each with an optional image and a title. There is a
 * single view type, so every holder is a ViewHolderItem and onBindViewHolder casts to it. A click
 * on a cell calls the constructor's callback with that cell's item and this adapter.
 */
package flipboard.gui

import flipboard.app.R
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import butterknife.bindView

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.Load

class SubsectionContentGuideAdapter(private val activity: FlipboardActivity, private val section: Section, var sidebarGroups: List<FeedItem>, private val clickListener: (item: FeedItem, subsectionContentGuideAdapter: SubsectionContentGuideAdapter) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolderItem(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolderItem = holder as ViewHolderItem
        val item = sidebarGroups[position]
        // Holders are recycled, so both branches must set visibility: an imageless item hides the
        // icon with GONE, and the other branch restores it before loading.
        if (item.image == null) {
            viewHolderItem.icon.visibility = View.GONE
        } else {
            viewHolderItem.icon.visibility = View.VISIBLE
            Load.createLoader(activity).placeholder(R.drawable.placeholder).load(item.image).into(viewHolderItem.icon)
        }
        viewHolderItem.titleText.text = item.title
        // The listener captures this position's item, so each bind replaces the listener left by
        // the holder's previous item.
        viewHolderItem.itemView.setOnClickListener { clickListener.invoke(item, this) }
    }

    override fun getItemCount(): Int {
        return sidebarGroups.size
    }

    class ViewHolderItem(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_toc_cell, parent, false)) {
        val icon: ImageView by bindView(R.id.grid_cell_image)
        internal val titleText: UsernameTextView by bindView(R.id.grid_cell_title)
    }
}
