package flipboard.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.helpshift.R;

import flipboard.gui.UsernameTextView;

public class ManageBlockedUsersActivity$Adapter$ViewHolder$$ViewBinder<T extends ManageBlockedUsersActivity.Adapter.ViewHolder> implements ViewBinder {
    @Override
    public final Unbinder a(Finder finder, Object target, Object source) {
        ManageBlockedUsersActivity.Adapter.ViewHolder viewHolder = (ManageBlockedUsersActivity.Adapter.ViewHolder) target;
        InnerUnbinder unbinder = new InnerUnbinder<>(viewHolder);
        viewHolder.avatar = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.avatar, "field 'avatar'"), R.id.avatar, "field 'avatar'");
        viewHolder.name = (UsernameTextView) finder.castView((View) finder.findRequiredView(source, R.id.title, "field 'name'"), R.id.title, "field 'name'");
        viewHolder.description = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.description, "field 'description'"), R.id.description, "field 'description'");
        return unbinder;
    }

    protected static class InnerUnbinder<T extends ManageBlockedUsersActivity.Adapter.ViewHolder> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }
    }
}
