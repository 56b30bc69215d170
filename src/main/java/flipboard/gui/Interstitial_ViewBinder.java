/*
 * Binds the single service logo view of an Interstitial, found by R.id.serviceLogo in the source
 * and required to be an FLMediaView, and returns an unbinder that nulls that field.
 */
package flipboard.gui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

public class Interstitial_ViewBinder<T extends Interstitial> implements ViewBinder {

    @Override
    public final Unbinder bind(Finder finder, Object o, Object o1) {
        Interstitial target = (Interstitial) o;
        Unbinder unbinder = new InnerUnbinder<>(target);
        View view;
        view = (View) finder.findRequiredView(o1, R.id.serviceLogo, "field 'serviceLogo'");
        target.serviceLogo = (FLMediaView) finder.castView(view, R.id.serviceLogo, "field 'serviceLogo'", FLMediaView.class);

        return unbinder;
    }

    protected static class InnerUnbinder<T extends Interstitial> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
          T target = this.target;
          // After the first unbind the target is null, so any later call throws
          // IllegalStateException.
          if (target == null) throw new IllegalStateException("Bindings already cleared.");
          target.serviceLogo = null;
          this.target = null;
        }
    }
}
