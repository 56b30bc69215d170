/*
 * Binds the blocked users screen's list at R.id.list as a ListView and its toolbar at
 * R.id.flipboard_toolbar as an FLToolbar onto the activity. The InnerUnbinder nulls both fields
 * and then its own target, so a second unbind throws.
 */
package flipboard.activities;

import flipboard.app.R;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.actionbar.FLToolbar;

public class ManageBlockedUsersActivity_ViewBinder<T extends ManageBlockedUsersActivity> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        ManageBlockedUsersActivity manageBlockedUsersActivity = (ManageBlockedUsersActivity) target;
        InnerUnbinder unbinder = new InnerUnbinder<>(manageBlockedUsersActivity);
        // The error label says 'list' while the field is listView. The label appears only in the
        // Finder's failure message, so the field name is what the activity's code uses.
        manageBlockedUsersActivity.listView = finder.castView((View) finder.findRequiredView(source, R.id.list, "field 'list'"), R.id.list, "field 'list'", ListView.class);
        manageBlockedUsersActivity.toolbar = finder.castView((View) finder.findRequiredView(source, R.id.flipboard_toolbar, "field 'toolbar'"), R.id.flipboard_toolbar, "field 'toolbar'", FLToolbar.class);
        return unbinder;
    }

    protected static class InnerUnbinder<T extends ManageBlockedUsersActivity> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }
    
    @Override
    public void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.listView = null;
      target.toolbar = null;
      target = null;
    }
  }
}
