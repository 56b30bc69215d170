/*
 * Binds the six child views of an ImageItemViewPhone by numeric ids and reads one dimension. bind
 * finds each view within source, casts all but bottomGradient to their field types, assigns them
 * to target and returns an InnerUnbinder. unbind on that object nulls the six view fields and then
 * drops target, so a second call throws IllegalStateException.
 */
package flipboard.gui.section.item;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemActionBar;
import android.widget.LinearLayout;
import flipboard.gui.TopicTagView;

public class ImageItemViewPhone_ViewBinder<T extends ImageItemViewPhone> implements ViewBinder<T> {
  @Override
  public final Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    View view;
    // findRequiredView fails when the id is absent from source, so every id here must exist in the
    // inflated layout.
    view = finder.findRequiredView(source, 2131886651, "field 'bottomGradient'");
    // Stored without castView, so a view of any type with this id binds.
    target.bottomGradient = view;
    view = finder.findRequiredView(source, 2131886360, "field 'itemActionBar'");
    target.itemActionBar = finder.castView(view, 2131886360, "field 'itemActionBar'", ItemActionBar.class);
    view = finder.findRequiredView(source, 2131886888, "field 'topicTagView'");
    target.topicTagView = finder.castView(view, 2131886888, "field 'topicTagView'", TopicTagView.class);
    view = finder.findRequiredView(source, 2131886889, "field 'attributionWrapper'");
    target.attributionWrapper = finder.castView(view, 2131886889, "field 'attributionWrapper'", LinearLayout.class);
    view = finder.findRequiredView(source, 2131886890, "field 'serviceIconView'");
    target.serviceIconView = finder.castView(view, 2131886890, "field 'serviceIconView'", FLMediaView.class);
    view = finder.findRequiredView(source, 2131886891, "field 'titleView'");
    target.titleView = finder.castView(view, 2131886891, "field 'titleView'", FLTextView.class);
    // The pixel size comes from the resources of the source's context; topInset is an int, so
    // unbind leaves it as bind set it.
    target.topInset = finder.getContext(source).getResources().getDimensionPixelSize(2131689531);
    return unbinder;
  }

  protected static class InnerUnbinder<T extends ImageItemViewPhone> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }


    protected void unbind(T target) {
      target.bottomGradient = null;
      target.itemActionBar = null;
      target.topicTagView = null;
      target.attributionWrapper = null;
      target.serviceIconView = null;
      target.titleView = null;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }
  }
}
