package flipboard.gui.section.item;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.AttributionSmall;

public class PostItemViewNarrow$$ViewBinder<T extends PostItemViewNarrow> implements ViewBinder {
  @Override
  public final Unbinder bind(Finder finder, Object targetObject, Object source) {
    PostItemViewNarrow target = (PostItemViewNarrow) targetObject;
    InnerUnbinder unbinder = new InnerUnbinder<>(target);
    target.titleView = (FLStaticTextView) finder.castView((View) finder.findRequiredView(source, 2131886920, "field 'title'"), 2131886920, "field 'title'");
    target.excerptView = (FLStaticTextView) finder.castView((View) finder.findRequiredView(source, 2131886921, "field 'excerpt'"), 2131886921, "field 'excerpt'");
    target.imageView = (FLMediaView) finder.castView((View) finder.findRequiredView(source, 2131886919, "field 'image'"), 2131886919, "field 'image'");
    target.attributionView = (AttributionSmall) finder.castView((View) finder.findRequiredView(source, 2131886922, "field 'smallAttribution'"), 2131886922, "field 'smallAttribution'");
    return unbinder;
  }

  protected static class InnerUnbinder<T extends PostItemViewNarrow> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }
  }
}
