/*
 * Binds one row's ViewHolder in the blocked users list: an ImageView avatar, a UsernameTextView
 * stored as name, and a TextView description, each required and cast to its type. The
 * InnerUnbinder nulls the three fields once and throws if asked again.
 */
package flipboard.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

import flipboard.gui.UsernameTextView;

public class ManageBlockedUsersActivity$Adapter$ViewHolder_ViewBinder<T extends ManageBlockedUsersActivity.Adapter.ViewHolder> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        // The class implements the raw ViewBinder, so target arrives as Object and is cast here. A
        // target of the wrong type fails with ClassCastException.
        ManageBlockedUsersActivity.Adapter.ViewHolder viewHolder = (ManageBlockedUsersActivity.Adapter.ViewHolder) target;
        InnerUnbinder unbinder = new InnerUnbinder<>(viewHolder);
        viewHolder.avatar = finder.castView((View) finder.findRequiredView(source, R.id.avatar, "field 'avatar'"), R.id.avatar, "field 'avatar'", ImageView.class);
        // The lookup uses R.id.title, while the field and the error label both say name. The
        // layout must have this view at R.id.title.
        viewHolder.name = finder.castView((View) finder.findRequiredView(source, R.id.title, "field 'name'"), R.id.title, "field 'name'", UsernameTextView.class);
        viewHolder.description = finder.castView((View) finder.findRequiredView(source, R.id.description, "field 'description'"), R.id.description, "field 'description'", TextView.class);
        return unbinder;
    }

    protected static class InnerUnbinder<T extends ManageBlockedUsersActivity.Adapter.ViewHolder> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }
    
    @Override
    public void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.avatar = null;
      target.name = null;
      target.description = null;
      target = null;
    }
  }
}
