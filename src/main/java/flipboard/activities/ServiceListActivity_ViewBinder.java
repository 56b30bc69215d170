/*
 * Binds the fragment container view of a ServiceListActivity and hands back an unbinder that
 * clears it. bind stores the required view without a cast, and the unbinder holds the activity
 * until unbind nulls the field and then its own reference.
 */
package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class ServiceListActivity_ViewBinder<T extends ServiceListActivity> implements ViewBinder<T> {
    @Override
    public final Unbinder bind(Finder finder, final T target, Object source) {
        Unbinder innerUnbinder = new InnerUnbinder(target);
        target.fragmentContainer = (View) finder.findRequiredView(source, 2131886314, "field 'fragmentContainer'");
        return innerUnbinder;
    }

    protected static class InnerUnbinder<T extends ServiceListActivity> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }
    
    @Override
    public void unbind() {
      // A second unbind throws, since target is null by then.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.fragmentContainer = null;
      target = null;
    }
  }
}
