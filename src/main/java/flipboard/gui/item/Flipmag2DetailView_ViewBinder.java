/*
 * Binds a detail view's web view and toolbar to its layout and returns an unbinder whose final
 * unbind detaches it from the view after calling an overridable unbind(T) hook.
 */
package flipboard.gui.item;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.FLWebView;

public class Flipmag2DetailView_ViewBinder<T extends Flipmag2DetailView> implements ViewBinder {
  @Override
  public final Unbinder bind(final Finder finder, Object target, Object source) {
    Flipmag2DetailView view = (Flipmag2DetailView) target;
    InnerUnbinder unbinder = new InnerUnbinder<>(view);
    // Both lookups fail with the field name in the message when the view is missing or has another
    // type.
    view.webView = finder.castView(finder.findRequiredView(source, 2131886615, "field 'webview'"), 2131886615, "field 'webview'", FLWebView.class);
    view.toolbar = finder.castView(finder.findRequiredView(source, 2131886616, "field 'toolbar'"), 2131886616, "field 'toolbar'", FLToolbar.class);
    return unbinder;
  }

  protected static class InnerUnbinder<T extends Flipmag2DetailView> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    protected void unbind(T target) {

    }

    @Override public final void unbind() {
      // The target field doubles as the bound/unbound flag, so a second call throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }
  }
}
