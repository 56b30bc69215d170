/*
 * Header rows span both columns of the grid and every other row takes one column, chosen by the
 * adapter's view type at each position.
 */
package flipboard.gui.section.component

import android.support.v7.widget.GridLayoutManager

class MagazineGridPresenterSpecialInlinedApplyLambda1(private val presenter: MagazineGridPresenter, private val manager: GridLayoutManager) : GridLayoutManager.SpanSizeLookup() {
    private val spanCount: Int = 2
    override fun getSpanSize(position: Int): Int {
        if (presenter.adapter.getItemViewType(position) == MagazineGridPresenter.MagazineGridItem.HEADER_TYPE)
            return spanCount
        return 1
    }
}
