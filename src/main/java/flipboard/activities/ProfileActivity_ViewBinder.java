/*
 * Binds a ProfileActivity's toolbar, cast to FLToolbar, and its fragment container, kept as a
 * plain View, both required. The InnerUnbinder clears the two fields once and throws on any later
 * call.
 */
package flipboard.activities;

import flipboard.app.R;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.actionbar.FLToolbar;

public class ProfileActivity_ViewBinder<T extends ProfileActivity> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        ProfileActivity profileActivity = (ProfileActivity) target;
        InnerUnbinder unbinder = new InnerUnbinder<>(profileActivity);
        profileActivity.toolbar = finder.castView((View) finder.findRequiredView(source, R.id.flipboard_toolbar, "field 'toolbar'"), R.id.flipboard_toolbar, "field 'toolbar'", FLToolbar.class);
        // No castView here: the container is stored as a plain View, so whatever view type the
        // layout puts at this id is accepted.
        profileActivity.fragmentContainer = (View) finder.findRequiredView(source, R.id.fragment_container, "field 'fragmentContainer'");
        return unbinder;
    }

    protected static class InnerUnbinder<T extends ProfileActivity> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }
    
    @Override
    public void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.toolbar = null;
      target.fragmentContainer = null;
      target = null;
    }
  }
}
