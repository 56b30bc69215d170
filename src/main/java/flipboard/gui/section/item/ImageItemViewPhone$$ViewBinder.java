package flipboard.gui.section.item;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class ImageItemViewPhone$$ViewBinder<T extends ImageItemViewPhone> implements ViewBinder<T> {
  @Override
  public final Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    View view;
    view = finder.findRequiredView(source, 2131886651, "field 'bottomGradient'");
    target.bottomGradient = view;
    view = finder.findRequiredView(source, 2131886360, "field 'itemActionBar'");
    target.itemActionBar = finder.castView(view, 2131886360, "field 'itemActionBar'");
    view = finder.findRequiredView(source, 2131886888, "field 'topicTagView'");
    target.topicTagView = finder.castView(view, 2131886888, "field 'topicTagView'");
    view = finder.findRequiredView(source, 2131886889, "field 'attributionWrapper'");
    target.attributionWrapper = finder.castView(view, 2131886889, "field 'attributionWrapper'");
    view = finder.findRequiredView(source, 2131886890, "field 'serviceIconView'");
    target.serviceIconView = finder.castView(view, 2131886890, "field 'serviceIconView'");
    view = finder.findRequiredView(source, 2131886891, "field 'titleView'");
    target.titleView = finder.castView(view, 2131886891, "field 'titleView'");
    target.topInset = finder.getContext(source).getResources().getDimensionPixelSize(2131689531);
    return unbinder;
  }

  protected static class InnerUnbinder<T extends ImageItemViewPhone> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

  }
}
