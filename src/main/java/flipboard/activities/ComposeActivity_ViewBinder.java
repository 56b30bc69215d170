/*
 * Binds the one required toolbar view of a ComposeActivity by numeric id and casts it to
 * FLToolbar. InnerUnbinder keeps the activity so unbind can null the toolbar once, and it throws
 * if called again.
 */
package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.actionbar.FLToolbar;

public class ComposeActivity_ViewBinder<T extends ComposeActivity> implements ViewBinder {

    protected static class InnerUnbinder<T extends ComposeActivity> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.toolbar = null;
            target = null;
        }
    }

    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        // bind takes a plain Object and casts it, so any target that is not a ComposeActivity
        // fails here with ClassCastException.
        ComposeActivity activity = (ComposeActivity) target;
        InnerUnbinder inner = new InnerUnbinder(activity);
        activity.toolbar = finder.castView((View) finder.findRequiredView(source, 2131886291, "field 'toolbar'"), 2131886291, "field 'toolbar'", FLToolbar.class);
        return inner;

    }
}
