/*
 * Binds the header label of a FollowerCountViewHolder and returns an InnerUnbinder that nulls it
 * again.
 */
package flipboard.gui.section;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLTextView;

public class UserListAdapter$FollowerCountViewHolder_ViewBinder<T extends UserListAdapter.FollowerCountViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    // The InnerUnbinder is created only after the lookup succeeds, so a missing or mistyped label
    // throws and nothing is returned.
    target.headerLabel = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131887279, "field 'headerLabel'"), 2131887279, "field 'headerLabel'", FLTextView.class);
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends UserListAdapter.FollowerCountViewHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      // Unbinding twice throws, since target is cleared at the end of the first call.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.headerLabel = null;

      target = null;
    }
  }
}
