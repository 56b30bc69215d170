/*
 * Binds the empty-state group, label and button of a UserListFragment and returns an InnerUnbinder
 * that clears them. The final unbind() rejects a second call and leaves the clearing to the
 * protected unbind(T), which a subclass can override.
 */
package flipboard.gui.section;

import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

public class UserListFragment_ViewBinder<T extends UserListFragment> implements ViewBinder<T> {
  @Override public final Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<T>(target);

    target.emptyStateViewGroup = (ViewGroup) finder.castView(finder.findRequiredView(source, R.id.user_list_empty_state_view_group, "field 'emptyStateViewGroup'"), R.id.user_list_empty_state_view_group, "field 'emptyStateViewGroup'", ViewGroup.class);
    target.emptyStateLabel = (TextView) finder.castView(finder.findRequiredView(source, R.id.user_list_empty_state_label, "field 'emptyStateLabel'"), R.id.user_list_empty_state_label, "field 'emptyStateLabel'", TextView.class);
    // The button is bound as a TextView, so any view of that class or a subclass with this id
    // passes castView, and no click listener is attached here.
    target.emptyStateButton = (TextView) finder.castView(finder.findRequiredView(source, R.id.user_list_empty_state_button, "field 'emptyStateButton'"), R.id.user_list_empty_state_button, "field 'emptyStateButton'", TextView.class);

    return unbinder;
  }

  protected static class InnerUnbinder<T extends UserListFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    protected void unbind(T target) {
      target.emptyStateViewGroup = null;
      target.emptyStateLabel = null;
      target.emptyStateButton = null;
    }

    @Override public final void unbind() {
      // Target is nulled only after unbind(T) runs, so an override still receives the target it
      // must clear.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }
  }
}
