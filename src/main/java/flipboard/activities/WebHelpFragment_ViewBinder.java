/*
 * Binds the toolbar and web view of a WebHelpFragment, cast to FLToolbar and FLWebView, and
 * returns an unbinder that clears both. bind reuses one local view variable for each lookup, and
 * InnerUnbinder holds the fragment until unbind nulls its two fields and then its own reference.
 */
package flipboard.activities;

import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class WebHelpFragment_ViewBinder<T extends WebHelpFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<T>(target);
    View view;
    view = finder.findRequiredView(source, 2131886291, "field 'toolbar'");
    target.toolbar = finder.castView(view, 2131886291, "field 'toolbar'", FLToolbar.class);
    view = finder.findRequiredView(source, 2131886840, "field 'webView'");
    target.webView = finder.castView(view, 2131886840, "field 'webView'", FLWebView.class);
    return unbinder;
  }

  protected static class InnerUnbinder<T extends WebHelpFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }
  
    @Override
    public void unbind() {
      // A second unbind finds target null and throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.toolbar = null;
      target.webView = null;
      target = null;
    }
  }
}
