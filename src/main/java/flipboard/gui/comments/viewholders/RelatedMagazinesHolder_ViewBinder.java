/*
 * Binds the magazine grid view of a related-magazines holder to its layout and returns an unbinder
 * that clears it. bind casts the untyped target to the holder first, and the unbinder throws if it
 * is run twice.
 */
package flipboard.gui.comments.viewholders;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.StaticMagazineGrid;

public class RelatedMagazinesHolder_ViewBinder<T extends RelatedMagazinesHolder> implements ViewBinder {
  @Override
  public final Unbinder bind(Finder finder, Object target, Object source) {
    // bind receives the target as Object, so any other kind of target fails this cast with
    // ClassCastException before a lookup happens.
    RelatedMagazinesHolder holder = (RelatedMagazinesHolder) target;
    InnerUnbinder unbinder = new InnerUnbinder<>(holder);
    holder.magazineGrid = finder.castView((View) finder.findRequiredView(source, R.id.magazine_grid_view, "field 'gridView'"), R.id.magazine_grid_view, "field 'gridView'", StaticMagazineGrid.class);
    return unbinder;
  }

  protected static class InnerUnbinder<T extends RelatedMagazinesHolder> implements Unbinder {
    private T holder;

    protected InnerUnbinder(T target) {
      this.holder = target;
    }

    @Override
    public void unbind() {
      T target = this.holder;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.magazineGrid = null;
      // Nulling the reference marks the bindings as gone for the check on a later call.
      this.holder = null;
    }
  }
}
