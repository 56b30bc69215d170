/*
 * Binds the contributors fragment's toolbar as FLToolbar and its list as ListView, both required
 * and found by R.id. The two assignments run inside apply on the new InnerUnbinder, so that object
 * is what bind returns. unbind nulls the two fields.
 */
package flipboard.activities

import butterknife.Unbinder
import butterknife.internal.Finder
import butterknife.internal.ViewBinder

import flipboard.app.R

open class `MagazineContributorsFragment_ViewBinder`<T : MagazineContributorsFragment> : ViewBinder<T> {
    final override fun bind(finder: Finder, target: T, source: Any): Unbinder {
        return InnerUnbinder(target).apply {
            target.toolbar = finder.castView(finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"),
                    R.id.toolbar,
                    "field 'toolbar'", flipboard.gui.actionbar.FLToolbar::class.java)
            target.contributorsListView = finder.castView(finder.findRequiredView(source, R.id.contributors_content, "field 'contributorsListView'"),
                    R.id.contributors_content,
                    "field 'contributorsListView'", android.widget.ListView::class.java)
        }
    }

    protected class InnerUnbinder<T : MagazineContributorsFragment> internal constructor(target: T) : Unbinder {
        private val target: T = target

        /**
         * target is never cleared, so unbind can run more than once, and each call nulls the two
         * fields again.
         */
        override fun unbind() {
            target.toolbar = null
            target.contributorsListView = null
        }
    }
}
