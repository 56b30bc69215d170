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

public class TocGridTile$$ViewBinder<T extends TocGridTile> implements ViewBinder<T> {
  @Override public final Unbinder a(final Finder finder, final T target, Object source) {
    InnerUnbinder unbinder = new InnerUnbinder<>(target);
    target.titleTextView = (TextView) finder.castView((View) finder.findRequiredView(source, 2131887233, "field 'titleTextView'"), 2131887233, "field 'titleTextView'");
    target.imageView = (FLMediaView) finder.castView((View) finder.findRequiredView(source, 2131887229, "field 'imageView'"), 2131887229, "field 'imageView'");
    target.subtitleTextView = (FLStaticTextView) finder.castView((View) finder.findRequiredView(source, 2131887234, "field 'subtitleTextView'"), 2131887234, "field 'subtitleTextView'");
    target.gradientOverlayView = (View) finder.findRequiredView(source, 2131887230, "field 'gradientOverlayView'");
    target.spinnerView = (ProgressBar) finder.castView((View) finder.findRequiredView(source, 2131887235, "field 'spinnerView'"), 2131887235, "field 'spinnerView'");
    target.hoverViewsStub = (ViewStub) finder.castView((View) finder.findOptionalView(source, 2131887231, null), 2131887231, "field 'hoverViewsStub'");
    target.hoverTitleTextViews = Utils.arrayOf(
        (FLStaticTextView) finder.findOptionalView(source, 2131887236, "field 'hoverTitleTextViews'"),
        (FLStaticTextView) finder.findOptionalView(source, 2131887237, "field 'hoverTitleTextViews'"),
        (FLStaticTextView) finder.findOptionalView(source, 2131887238, "field 'hoverTitleTextViews'")
    );
    return unbinder;
  }

  protected static class InnerUnbinder<T extends TocGridTile> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

  }
}
