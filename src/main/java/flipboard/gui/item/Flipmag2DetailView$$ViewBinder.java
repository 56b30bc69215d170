package flipboard.gui.item;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class Flipmag2DetailView$$ViewBinder<T extends Flipmag2DetailView> implements ViewBinder {
  @Override
  public final Unbinder bind(final Finder finder, Object target, Object source) {
    Flipmag2DetailView view = (Flipmag2DetailView) target;
    InnerUnbinder unbinder = new InnerUnbinder<>(view);
    view.webView = finder.castView(finder.findRequiredView(source, 2131886615, "field 'webview'"), 2131886615, "field 'webview'");
    view.toolbar = finder.castView(finder.findRequiredView(source, 2131886616, "field 'toolbar'"), 2131886616, "field 'toolbar'");
    return unbinder;
  }

  protected static class InnerUnbinder<T extends Flipmag2DetailView> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }
  }
}
