/*
 * Binds the header row of the contributors list: bind finds the required view at R.id.title, casts
 * it to FLTextIntf and stores it as headerTextView. The returned InnerUnbinder sets that field
 * back to null.
 */
package flipboard.activities

import butterknife.Unbinder
import butterknife.internal.Finder
import butterknife.internal.ViewBinder

import flipboard.app.R

open class `MagazineContributorsFragment$ContributorsAdapter$HeaderRow_ViewBinder`<T : MagazineContributorsFragment.ContributorsAdapter.HeaderRow> : ViewBinder<T> {
    final override fun bind(finder: Finder, target: T, source: Any): Unbinder {
        return InnerUnbinder(target).apply {
            target.headerTextView = finder.castView(finder.findRequiredView(source, R.id.title, "field 'headerTextView'"),
                    R.id.title,
                    "field 'headerTextView'", flipboard.gui.FLTextIntf::class.java)
        }
    }

    protected class InnerUnbinder<T : MagazineContributorsFragment.ContributorsAdapter.HeaderRow> internal constructor(target: T) : Unbinder {
        private val target: T = target

        /**
         * There is no cleared check and target stays set, so repeated unbind calls just null the
         * field again.
         */
        override fun unbind() {
            target.headerTextView = null
        }
    }
}
