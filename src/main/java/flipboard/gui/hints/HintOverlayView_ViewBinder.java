/*
 * Binds the dot view of a hint overlay and returns an unbinder that clears it. The dot is kept as
 * a plain View, so no cast is needed.
 */
package flipboard.gui.hints;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class HintOverlayView_ViewBinder<T extends HintOverlayView> implements ViewBinder {
  @Override
  public final Unbinder bind(final Finder finder, Object target, Object source) {
    HintOverlayView view = (HintOverlayView) target;
    InnerUnbinder unbinder = new InnerUnbinder<>(view);
    // Fails with the quoted field name if the overlay's layout has no such view.
    view.dotView = finder.findRequiredView(source, 2131886688, "field 'dotView'");
    return unbinder;
  }

  protected static class InnerUnbinder<T extends HintOverlayView> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      T target = this.target;
      // Throws if this unbinder has already run.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.dotView = null;
      this.target = null;
    }
  }
}
