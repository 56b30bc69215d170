/*
 * Binds a ServiceListFragment's toolbar and service list from source and returns an InnerUnbinder
 * that nulls both. The final unbind() guards against a second call and delegates to the protected
 * unbind(T), which a subclass can override to clear more fields.
 */
package flipboard.gui.personal;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.actionbar.FLToolbar;

public class ServiceListFragment_ViewBinder<T extends ServiceListFragment> implements ViewBinder<T> {

    protected static class InnerUnbinder<T extends ServiceListFragment> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        protected void unbind(T target) {
            target.toolbar = null;
            target.serviceList = null;
        }

        @Override
        public final void unbind() {
            // Unbinding twice throws; target is set to null only after unbind(T) has cleared the
            // fields.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            unbind(target);
            target = null;
        }
    }

    @Override
    public final Unbinder bind(Finder finder, T target, Object source) {
        View view;
        InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
        view = (View) finder.findRequiredView(source, 2131886291, "field 'toolbar'");
        target.toolbar = finder.castView(view, 2131886291, "field 'toolbar'", FLToolbar.class);
        view = (View) finder.findRequiredView(source, 2131886542, "field 'serviceList'");
        target.serviceList = finder.castView(view, 2131886542, "field 'serviceList'", ListView.class);
        return unbinder;
    }
}
