/*
 * Butter Knife binder that fills a carousel card's ViewHolder fields from a source view, and
 * clears them again through the returned unbinder. bind looks up each required view by id, casts
 * it to its field's type and stores it. unbind nulls the same four fields and works only once.
 */
package flipboard.gui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

public class CarouselCardPagerAdapter$ViewHolder_ViewBinder<T extends CarouselCardPagerAdapter.ViewHolder> implements ViewBinder {
  @Override
  public final Unbinder bind(Finder finder, Object target, Object source) {
    CarouselCardPagerAdapter.ViewHolder targetCasted = (CarouselCardPagerAdapter.ViewHolder) target;
    InnerUnbinder unbinder = new InnerUnbinder(targetCasted);
    View view;
    // Each lookup is required and each cast is checked, so a layout that lacks one of these views,
    // or has one of the wrong type, cannot be bound.
    view = (View)finder.findRequiredView(source, 2131886531, "field 'carouselCardImageView'");
    targetCasted.imageView = (FLMediaView)finder.castView(view, 2131886531, "field 'carouselCardImageView'", FLMediaView.class);
    view = (View)finder.findRequiredView(source, 2131886533, "field 'carouselCardTitleTextView'");
    targetCasted.titleView = (FLStaticTextView)finder.castView(view, 2131886533, "field 'carouselCardTitleTextView'", FLStaticTextView.class);
    view = (View)finder.findRequiredView(source, 2131886534, "field 'carouselCardSubheadTextView'");
    targetCasted.subheadView = (FLStaticTextView)finder.castView(view, 2131886534, "field 'carouselCardSubheadTextView'", FLStaticTextView.class);
    // The gradient field is a plain View, so no cast is needed.
    view = (View) finder.findRequiredView(source, R.id.gradient, "field 'gradient'");
    targetCasted.gradientView = view;
    return unbinder;
  }

  protected static class InnerUnbinder<T extends CarouselCardPagerAdapter.ViewHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A second unbind throws, because the first one clears the target reference at its end.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.imageView = null;
      target.titleView = null;
      target.subheadView = null;
      target.gradientView = null;
      this.target = null;
    }

  }
}
