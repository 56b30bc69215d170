/*
 * Binds nine views of a WebViewActivity, from the URL field and web view to the caption controls,
 * avatar and triangle, and routes clicks on the post button to onPostClick. Each view is looked up
 * by id, cast to its declared type and stored on the activity. InnerUnbinder keeps the activity
 * and the post button, and unbind nulls all nine fields and removes the button's click listener.
 */
package flipboard.activities;

import flipboard.gui.TriangleView;
import android.widget.ProgressBar;
import android.widget.LinearLayout;
import android.widget.ImageView;
import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.FLTextView;
import flipboard.gui.FLEditText;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class WebViewActivity_ViewBinder<T extends WebViewActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<T>(target);
    View view;
    view = finder.findRequiredView(source, 2131886317, "field 'urlText'");
    target.urlText = finder.castView(view, 2131886317, "field 'urlText'", FLEditText.class);
    view = finder.findRequiredView(source, 2131886291, "field 'toolbar'");
    target.toolbar = finder.castView(view, 2131886291, "field 'toolbar'", FLToolbar.class);
    view = finder.findRequiredView(source, 2131886320, "field 'webView'");
    target.webView = finder.castView(view, 2131886320, "field 'webView'", FLWebView.class);
    view = finder.findRequiredView(source, 2131886315, "field 'webProgressBar'");
    target.webProgressBar = finder.castView(view, 2131886315, "field 'webProgressBar'", ProgressBar.class);
    view = finder.findRequiredView(source, 2131886316, "field 'postButton' and method 'onPostClick'");
    target.postButton = finder.castView(view, 2131886316, "field 'postButton'", FLTextView.class);
    // The post button is the only view given a listener, so it is stored on the unbinder before
    // the view variable is reused for the next lookup.
    unbinder.view = view;
    // Clicks are debounced and passed on to the activity together with the clicked view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onPostClick(clicked);
      }
    });
    view = finder.findRequiredView(source, 2131886318, "field 'captionLayout'");
    target.captionLayout = finder.castView(view, 2131886318, "field 'captionLayout'", LinearLayout.class);
    view = finder.findRequiredView(source, 2131886319, "field 'captionText'");
    target.captionText = finder.castView(view, 2131886319, "field 'captionText'", FLEditText.class);
    view = finder.findRequiredView(source, 2131886294, "field 'avatar'");
    target.avatar = finder.castView(view, 2131886294, "field 'avatar'", ImageView.class);
    view = finder.findRequiredView(source, 2131886303, "field 'triangle'");
    target.triangle = finder.castView(view, 2131886303, "field 'triangle'", TriangleView.class);
    return unbinder;
  }

  protected static class InnerUnbinder<T extends WebViewActivity> implements Unbinder {
    private T target;

    /**
     * The post button, kept so that unbind can detach its click listener.
     */
    View view;

    protected InnerUnbinder(T target) {
      this.target = target;
    }
  
    @Override
    public void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.urlText = null;
      target.toolbar = null;
      target.webView = null;
      target.webProgressBar = null;
      target.postButton = null;
      target.captionLayout = null;
      target.captionText = null;
      target.avatar = null;
      target.triangle = null;
      // The listener is removed only if a button was stored, and the reference is dropped so the
      // view is not held after unbinding.
      if (view != null) {
        view.setOnClickListener(null);
        view = null;
      }
      // Clearing target last makes a repeated unbind throw at the check above.
      target = null;
    }
  }
}
