/*
 * Attaches the QR scan click handler to the fragment's one required view, and sets no field on the
 * fragment. InnerUnbinder keeps that view and the fragment. unbind detaches the listener and
 * forgets both, and throws if called a second time.
 */
package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class FlipboardAuthenticatorFragment_ViewBinder<T extends FlipboardAuthenticatorFragment> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object targetObject, Object source) {
        FlipboardAuthenticatorFragment target = (FlipboardAuthenticatorFragment) targetObject;
        InnerUnbinder innerUnbinder = new InnerUnbinder<>(target);
        // The view is kept only on the unbinder, since nothing on the fragment receives it, and
        // unbind needs it to remove the listener.
        innerUnbinder.view = finder.findRequiredView(source, 2131886667, "method 'onClickScanQrCode'");
        innerUnbinder.view.setOnClickListener(new FlipboardAuthenticatorFragment_ViewBinder$1(this, target));
        return innerUnbinder;
    }

    protected static class InnerUnbinder<T extends FlipboardAuthenticatorFragment> implements Unbinder {
        View view;
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }
    
    @Override
    public void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      if (view != null) {
        view.setOnClickListener(null);
        view = null;
      }
      target = null;
    }
  }
}
