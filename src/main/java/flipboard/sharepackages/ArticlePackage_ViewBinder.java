/*
 * Fills the view fields of an ArticlePackage from a source view: each field's child is looked up
 * by its resource id through the Finder, cast to the field's type, and stored on the target, then
 * an Unbinder tied to that target is returned.
 */
package flipboard.sharepackages;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;

public class ArticlePackage_ViewBinder<T extends ArticlePackage> implements ViewBinder {
  /**
   * Holds the target only so unbind can tell whether it already ran.
   */
  protected static class InnerUnbinder<T extends ArticlePackage> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A second unbind call throws, as the target was cleared by the first.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      this.target = null;
    }
  }

  @Override
  public final Unbinder bind(Finder finder, Object target, Object source) {
    // Unchecked cast: the target must be an ArticlePackage of the bound type or the field stores
    // below fail.
    T target_ = (T)target;
    ArticlePackage_ViewBinder.InnerUnbinder inner = new ArticlePackage_ViewBinder.InnerUnbinder(target_);
    // The string passed with each lookup names the field being bound, and the same id is passed to
    // both the lookup and the cast.
    target_.backgroundImageView = (FLMediaView)finder.castView((View) finder.findRequiredView(source, 2131887040, "field 'backgroundImageView'"), 2131887040, "field 'backgroundImageView'", FLMediaView.class);
    target_.logoView = (ImageView)finder.castView((View) finder.findRequiredView(source, 2131887041, "field 'flipboardLogoView'"), 2131887041, "field 'flipboardLogoView'", ImageView.class);
    target_.textContainer = (LinearLayout)finder.castView((View) finder.findRequiredView(source, 2131887042, "field 'textContainer'"), 2131887042, "field 'textContainer'", LinearLayout.class);
    target_.titleView = (FLTextView)finder.castView((View) finder.findRequiredView(source, 2131887043, "field 'titleView'"), 2131887043, "field 'titleView'", FLTextView.class);
    target_.publisherTextView = (FLTextView)finder.castView((View) finder.findRequiredView(source, 2131887044, "field 'publisherTextView'"), 2131887044, "field 'publisherTextView'", FLTextView.class);
    target_.imageAttributionTextView = (FLTextView)finder.castView((View) finder.findRequiredView(source, 2131887045, "field 'imageAttributionTextView'"), 2131887045, "field 'imageAttributionTextView'", FLTextView.class);
    // The unbinder returned holds only the target; it does not clear the bound view fields.
    return inner;
  }
}
