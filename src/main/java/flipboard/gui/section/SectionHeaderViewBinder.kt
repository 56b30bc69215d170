/*
 * Binds SectionHeaderView's required bottom line view by id through ButterKnife's Finder and
 * returns an unbinder. That unbinder only drops its reference to the target; calling unbind a
 * second time throws IllegalStateException.
 */
package flipboard.gui.section

import flipboard.app.R
import butterknife.Unbinder
import butterknife.internal.Finder
import butterknife.internal.ViewBinder

open class `SectionHeaderView_ViewBinder`<T : SectionHeaderView> : ViewBinder<T> {
    protected class InnerUnbinder<T : SectionHeaderView>
    internal constructor(private var target: T?) : Unbinder {
        override fun unbind() {
            val target = this.target
            if (target == null) {
                throw IllegalStateException("Bindings already cleared.")
            }
            this.target = null
        }
    }

    override fun bind(finder: Finder, target: T, source: Any): Unbinder {
        val unbinderBuilder: SectionHeaderView = target
        val unbinder = InnerUnbinder(unbinderBuilder)
        // findRequiredView is given the field's name for its failure message.
        unbinderBuilder.bottomLineView = finder.findRequiredView(source, R.id.section_header_view_bottom_line, "field 'bottomLineView'")
        return unbinder
    }

}
