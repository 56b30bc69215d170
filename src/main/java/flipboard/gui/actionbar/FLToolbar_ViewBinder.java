/*
 * Sets the toolbar's loading indicator size from a dimension resource, as whole pixels, and
 * returns an unbinder that has nothing to release.
 */
package flipboard.gui.actionbar;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

public class FLToolbar_ViewBinder<T extends FLToolbar> implements ViewBinder<T> {
    @Override public Unbinder bind(final Finder finder, final T target, Object source) {
        target.loadingIndicatorSize = finder.getContext(source).getResources().getDimensionPixelSize(R.dimen.fl_busy_view_size);
        return Unbinder.EMPTY;
    }
}
