/*
 * Finds the pager, the sliding tab bar and the title view of a NotificationSubTabsFragment in
 * source and stores them on the fragment; the returned InnerUnbinder nulls the same three fields.
 * No listeners are set, so unbinding only drops the references.
 */
package flipboard.gui.notifications;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.tabs.SlidingTabLayout;

public class NotificationSubTabsFragment_ViewBinder<T extends NotificationSubTabsFragment> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object target, Object source) {
        NotificationSubTabsFragment target_ = (NotificationSubTabsFragment) target;
        InnerUnbinder unbinder = new InnerUnbinder(target_);
        View view = (View) finder.findRequiredView(source, 2131887026, "field 'pager'");
        target_.pager = (ViewPager) finder.castView(view, 2131887026, "field 'pager'", ViewPager.class);
        view = (View) finder.findRequiredView(source, 2131887025, "field 'slidingTabLayout'");
        target_.slidingTabLayout = (SlidingTabLayout) finder.castView(view, 2131887025, "field 'slidingTabLayout'", SlidingTabLayout.class);
        // titleView is a plain View field, so the view is found but not cast, and any view type
        // with this id is accepted.
        target_.titleView = (View) finder.findRequiredView(source, 2131887024, "field 'titleView'");
        return unbinder;
    }

    protected static class InnerUnbinder<T extends NotificationSubTabsFragment> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
          T target = this.target;
          // Unbinding twice throws, because target is cleared at the end of the first call.
          if (target == null) throw new IllegalStateException("Bindings already cleared.");
          target.pager = null;
          target.slidingTabLayout = null;
          target.titleView = null;
          this.target = null;
        }
    }
}
