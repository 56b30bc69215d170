/*
 * Butter Knife binder for CheckableLinearLayout: bind finds the view with the checkbox id in the
 * source and stores it as the layout's checkable field, and the returned unbinder sets that field
 * back to null.
 */
package flipboard.gui;

import android.view.View;
import android.widget.Checkable;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class CheckableLinearLayout_ViewBinder<T extends CheckableLinearLayout> implements ViewBinder {
  @Override
  public final Unbinder bind(Finder finder, Object target, Object source) {
    CheckableLinearLayout targetCasted = (CheckableLinearLayout) target;
    InnerUnbinder unbinder = new InnerUnbinder(targetCasted);
    View view;
    view = (View)finder.findRequiredView(source, flipboard.app.R.id.checkbox, "field 'checkable'");
    // castView only requires the view to implement Checkable, so any checkable widget under that
    // id fits.
    targetCasted.checkable = (Checkable)finder.castView(view, flipboard.app.R.id.checkbox, "field 'checkable'", Checkable.class);
    return unbinder;
  }

  protected static class InnerUnbinder<T extends CheckableLinearLayout> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      T target = this.target;
      // Unbinding twice throws, because the target is set to null after the first call.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.checkable = null;
      this.target = null;
    }

  }
}
