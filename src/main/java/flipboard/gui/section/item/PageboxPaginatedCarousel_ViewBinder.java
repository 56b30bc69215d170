/*
 * Binds the title, darkening view, background pager and carousel of a PageboxPaginatedCarousel.
 * bind casts the untyped target, finds each id within source, casts three of the views to their
 * field types and assigns them. The returned InnerUnbinder nulls the same four fields and then
 * forgets target, so unbinding twice throws IllegalStateException.
 */
package flipboard.gui.section.item;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.CarouselView;
import flipboard.gui.FLTextView;
import flipboard.gui.SyncedViewPager;

public class PageboxPaginatedCarousel_ViewBinder<T extends PageboxPaginatedCarousel> implements ViewBinder {
  @Override
  public final Unbinder bind(final Finder finder, Object object, Object source) {
    // A target that is not a PageboxPaginatedCarousel fails with ClassCastException before any
    // lookup.
    PageboxPaginatedCarousel target = (PageboxPaginatedCarousel) object;
    InnerUnbinder unbinder = new InnerUnbinder<>(target);
    target.titleView = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131886910, "field 'pageboxCarouselTitleView'"), 2131886910, "field 'pageboxCarouselTitleView'", FLTextView.class);
    // darkeningView is kept as a plain View, so any view type with this id is accepted.
    target.darkeningView = (View) finder.findRequiredView(source, 2131886908, "field 'backgroundDarkeningView'");
    target.backgroundPager = (SyncedViewPager) finder.castView((View) finder.findRequiredView(source, 2131886907, "field 'backgroundPager'"), 2131886907, "field 'backgroundPager'", SyncedViewPager.class);
    target.carouselView = (CarouselView) finder.castView((View) finder.findRequiredView(source, 2131886909, "field 'carouselView'"), 2131886909, "field 'carouselView'", CarouselView.class);
    return unbinder;
  }

  protected static class InnerUnbinder<T extends PageboxPaginatedCarousel> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    protected void unbind(T target) {
      target.titleView = null;
      target.darkeningView = null;
      target.backgroundPager = null;
      target.carouselView = null;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }
  }
}
