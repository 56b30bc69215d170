/*
 * Binds the title, excerpt, image and attribution views of a PostItemViewNarrow by resource id and
 * returns an unbinder that nulls those four fields again. The public unbind() checks and clears
 * the held target. It hands the field resets to the protected unbind(T), which a subclass can
 * extend.
 */
package flipboard.gui.section.item;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.AttributionSmall;

public class PostItemViewNarrow_ViewBinder<T extends PostItemViewNarrow> implements ViewBinder {
  @Override
  public final Unbinder bind(Finder finder, Object targetObject, Object source) {
    // The raw ViewBinder interface passes the target as Object, so anything other than a
    // PostItemViewNarrow fails this cast.
    PostItemViewNarrow target = (PostItemViewNarrow) targetObject;
    InnerUnbinder unbinder = new InnerUnbinder<>(target);
    target.titleView = (FLStaticTextView) finder.castView((View) finder.findRequiredView(source, 2131886920, "field 'title'"), 2131886920, "field 'title'", FLStaticTextView.class);
    target.excerptView = (FLStaticTextView) finder.castView((View) finder.findRequiredView(source, 2131886921, "field 'excerpt'"), 2131886921, "field 'excerpt'", FLStaticTextView.class);
    target.imageView = (FLMediaView) finder.castView((View) finder.findRequiredView(source, 2131886919, "field 'image'"), 2131886919, "field 'image'", FLMediaView.class);
    target.attributionView = (AttributionSmall) finder.castView((View) finder.findRequiredView(source, 2131886922, "field 'smallAttribution'"), 2131886922, "field 'smallAttribution'", AttributionSmall.class);
    return unbinder;
  }

  protected static class InnerUnbinder<T extends PostItemViewNarrow> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    protected void unbind(T target) {
      target.titleView = null;
      target.excerptView = null;
      target.imageView = null;
      target.attributionView = null;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Dropping the target makes a second unbind() throw instead of resetting the fields again.
      target = null;
    }
  }
}
