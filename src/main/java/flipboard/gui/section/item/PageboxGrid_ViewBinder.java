/*
 * Binds the description, title and header views of a PageboxGrid. bind casts the untyped target to
 * PageboxGrid, finds each id within source, assigns the views and returns an InnerUnbinder that
 * clears the same three fields once.
 */
package flipboard.gui.section.item;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLTextView;

public class PageboxGrid_ViewBinder<T extends PageboxGrid> implements ViewBinder {
  @Override
  public final Unbinder bind(final Finder finder, Object object, Object source) {
    // ViewBinder is used raw, so a target of another type fails here with ClassCastException.
    PageboxGrid target = (PageboxGrid) object;
    InnerUnbinder unbinder = new InnerUnbinder<>(target);
    target.descriptionView = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131886902, "field 'descriptionView'"), 2131886902, "field 'descriptionView'", FLTextView.class);
    target.titleView = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131886903, "field 'titleTextView'"), 2131886903, "field 'titleTextView'", FLTextView.class);
    target.header = (View) finder.findRequiredView(source, 2131886539, "field 'header'");
    return unbinder;
  }

  protected static class InnerUnbinder<T extends PageboxGrid> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    protected void unbind(T target) {
      target.descriptionView = null;
      target.titleView = null;
      target.header = null;
    }

    /**
     * A second unbind throws, because target is nulled after the fields are cleared.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }
  }
}
