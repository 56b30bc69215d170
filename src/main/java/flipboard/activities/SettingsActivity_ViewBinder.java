/*
 * Binds the toolbar of a SettingsActivity, cast to FLToolbar, and returns an unbinder that clears
 * it. bind takes the target as an untyped Object and casts it to SettingsActivity both for the
 * unbinder and for the field assignment, so any other object passed in ends in a
 * ClassCastException.
 */
package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.actionbar.FLToolbar;

public class SettingsActivity_ViewBinder<T extends SettingsActivity> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        InnerUnbinder unbinder = new InnerUnbinder((SettingsActivity) target);
        ((SettingsActivity) target).toolbar = finder.castView((View) finder.findRequiredView(source, 2131886291, "field 'toolbar'"), 2131886291, "field 'toolbar'", FLToolbar.class);
        return unbinder;
    }

    protected static class InnerUnbinder<T extends SettingsActivity> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }
    
    @Override
    public void unbind() {
      // Once cleared, a further unbind throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.toolbar = null;
      target = null;
    }
  }
}
