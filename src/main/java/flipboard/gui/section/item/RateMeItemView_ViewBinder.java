/*
 * Wires a RateMeItemView to its layout by storing six views in the target's fields and setting
 * click listeners on the yes button, the no button and the support text. Each listener is built
 * with this binder and the target. The returned InnerUnbinder keeps its own references to those
 * three clickable views. That way unbind can null the target's fields and still reach the views to
 * remove their listeners.
 */
package flipboard.gui.section.item;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLTextView;

public class RateMeItemView_ViewBinder<T extends RateMeItemView> implements ViewBinder {
  @Override
  public final Unbinder bind(Finder finder, Object targetObject, Object source) {
    RateMeItemView target = (RateMeItemView) targetObject;
    InnerUnbinder unbinder = new InnerUnbinder<>(target);
    View view;
    view = (View) finder.findRequiredView(source, 2131886926, "field 'yesButton' and method 'rateMe'");
    target.yesButton = view;
    // The unbinder's copy is the reference unbind later uses to detach this listener.
    unbinder.yesButton = view;
    view.setOnClickListener(new RateMeItemView_ViewBinder$1(this, target));
    view = (View) finder.findRequiredView(source, 2131886925, "field 'noButton' and method 'noThanks'");
    target.noButton = view;
    unbinder.noButton = view;
    view.setOnClickListener(new RateMeItemView_ViewBinder$2(this, target));
    target.messageView = (View) finder.findRequiredView(source, 2131886923, "field 'messageView'");
    target.afterTopTextView = (TextView) finder.castView((View) finder.findRequiredView(source, 2131886927, "field 'afterTopTextView'"), 2131886927, "field 'afterTopTextView'", TextView.class);
    target.afterBottomTextView = (TextView) finder.castView((View) finder.findRequiredView(source, 2131886928, "field 'afterBottomTextView'"), 2131886928, "field 'afterBottomTextView'", TextView.class);
    view = (View) finder.findRequiredView(source, 2131886929, "field 'supportText' and method 'support'");
    // The target gets the FLTextView cast, while the unbinder keeps the same view as a plain View.
    target.supportText = (FLTextView) finder.castView(view, 2131886929, "field 'supportText'", FLTextView.class);
    unbinder.supportText = view;
    view.setOnClickListener(new RateMeItemView_ViewBinder$3(this, target));
    return unbinder;
  }

  protected static class InnerUnbinder<T extends RateMeItemView> implements Unbinder {
    private T target;

    View yesButton;

    View noButton;

    View supportText;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * Target fields are reset before the listeners are removed. This order works because the
     * listeners are reached through the unbinder's own fields, not the target's.
     */
    protected void unbind(T target) {
      target.yesButton = null;
      target.noButton = null;
      target.messageView = null;
      target.afterTopTextView = null;
      target.afterBottomTextView = null;
      target.supportText = null;
      yesButton.setOnClickListener(null);
      yesButton = null;
      noButton.setOnClickListener(null);
      noButton = null;
      supportText.setOnClickListener(null);
      supportText = null;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }
  }
}
