/*
 * Binds the reason text of an AttributionServiceInfo from source and returns an InnerUnbinder.
 * bind names its parameters source and state, but the first is the target being filled and the
 * second is where the view is looked up.
 */
package flipboard.gui.section;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLTextView;

public class AttributionServiceInfo_ViewBinder<T extends AttributionServiceInfo> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object source, Object state) {
        InnerUnbinder unbinder = new InnerUnbinder((AttributionServiceInfo) source);

        ((AttributionServiceInfo) source).reasonText = (FLTextView) finder.castView((View) finder.findRequiredView(state, 2131886342, "field 'reasonTextField'"),  2131886342, "field 'reasonTextField'", FLTextView.class);
        return unbinder;
    }

    protected static class InnerUnbinder<T extends AttributionServiceInfo> implements Unbinder

    {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        protected void unbind(T target) {

        }

        @Override public final void unbind() {
            // A second unbind throws; unbind(T) has no body, so the call only clears the
            // unbinder's own reference.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            unbind(target);
            target = null;
        }
    }
}
