/*
 * Holds one grid cell inflated without attaching to the parent, exposing its image and title views
 * for an adapter to fill on bind.
 */
package flipboard.gui

import flipboard.app.R
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import butterknife.bindView

class ViewHolderSectionItem(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_toc_cell, parent, false)) {
    val icon: ImageView by bindView(R.id.grid_cell_image)
    internal val titleText: UsernameTextView by bindView(R.id.grid_cell_title)
}
