package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.actionbar.FLToolbar;

public class ProfileActivity$$ViewBinder<T extends ProfileActivity> implements ViewBinder {
    @Override
    public final Unbinder a(Finder finder, Object target, Object source) {
        ProfileActivity profileActivity = (ProfileActivity) target;
        InnerUnbinder unbinder = new InnerUnbinder<>(profileActivity);
        profileActivity.toolbar = (FLToolbar) finder.castView((View) finder.findRequiredView(source, R.id.flipboard_toolbar, "field 'toolbar'"), R.id.flipboard_toolbar, "field 'toolbar'");
        profileActivity.fragmentContainer = (View) finder.findRequiredView(source, R.id.fragment_container, "field 'fragmentContainer'");
        return unbinder;
    }

    protected static class InnerUnbinder<T extends ProfileActivity> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }
    }
}
