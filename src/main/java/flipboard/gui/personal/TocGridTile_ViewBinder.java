/*
 * Binds a TocGridTile's title, image, subtitle, gradient overlay and spinner, which must all be
 * present, plus a hover stub and three hover titles that may be missing. bind fills the fields,
 * and the unbinder it returns nulls all seven again. The final unbind() refuses a second call, and
 * the protected unbind(T) does the clearing.
 */
package flipboard.gui.personal;

import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;

public class TocGridTile_ViewBinder<T extends TocGridTile> implements ViewBinder<T> {
  @Override public final Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    target.titleTextView = finder.castView(finder.findRequiredView(source, 2131887233, "field 'titleTextView'"), 2131887233, "field 'titleTextView'", TextView.class);
    target.imageView = finder.castView(finder.findRequiredView(source, 2131887229, "field 'imageView'"), 2131887229, "field 'imageView'", FLMediaView.class);
    target.subtitleTextView = finder.castView(finder.findRequiredView(source, 2131887234, "field 'subtitleTextView'"), 2131887234, "field 'subtitleTextView'", FLStaticTextView.class);
    // The overlay is a plain View field, so any view type with this id is accepted.
    target.gradientOverlayView = (View) finder.findRequiredView(source, 2131887230, "field 'gradientOverlayView'");
    target.spinnerView = finder.castView(finder.findRequiredView(source, 2131887235, "field 'spinnerView'"), 2131887235, "field 'spinnerView'", ProgressBar.class);
    // findOptionalView returns null instead of throwing when the stub is absent, and castView
    // passes that null through, so hoverViewsStub may be null.
    target.hoverViewsStub = finder.castView(finder.findOptionalView(source, 2131887231), 2131887231, "field 'hoverViewsStub'", ViewStub.class);
    // Each of the three hover titles is looked up as optional, so a layout that lacks some of them
    // does not fail here; code that uses hoverTitleTextViews must allow for the missing ones.
    target.hoverTitleTextViews = Utils.arrayOf(
        finder.findOptionalViewAsType(source, 2131887236, "field 'hoverTitleTextViews'", FLStaticTextView.class),
        finder.findOptionalViewAsType(source, 2131887237, "field 'hoverTitleTextViews'", FLStaticTextView.class),
        finder.findOptionalViewAsType(source, 2131887238, "field 'hoverTitleTextViews'", FLStaticTextView.class)
    );
    return unbinder;
  }

  protected static class InnerUnbinder<T extends TocGridTile> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    protected void unbind(T target) {
      target.titleTextView = null;
      target.imageView = null;
      target.subtitleTextView = null;
      target.gradientOverlayView = null;
      target.spinnerView = null;
      target.hoverViewsStub = null;
      target.hoverTitleTextViews = null;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }
  }
}
