/*
 * Binds the serviceLogo image view of a RoadBlock with ButterKnife, throwing when source has no
 * view with that id or it is not an ImageView; the unbinder clears the field and its own reference
 * to the target.
 */
package flipboard.gui;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class RoadBlock_ViewBinder<T extends RoadBlock> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder unbinder = new InnerUnbinder<>(target);
    View view;
    view = finder.findRequiredView(source, 2131887038, "field 'serviceLogo'");
    target.serviceLogo = finder.<ImageView>castView(view, 2131887038, "field 'serviceLogo'", ImageView.class);
    return unbinder;
  }

  protected static class InnerUnbinder<T extends RoadBlock> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      T target = this.target;
      // Unbinding a second time throws, since the target reference is already null.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.serviceLogo = null;
      this.target = null;
    }
  }
}
