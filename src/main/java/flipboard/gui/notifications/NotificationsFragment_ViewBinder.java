/*
 * Binds a NotificationsFragment's list, pull-to-refresh layout, empty view and find-friends
 * button, and makes that button open the find-friends screen. bind casts the Object target to
 * NotificationsFragment and fills its fields in order. The returned InnerUnbinder keeps the
 * button's view so that unbind can remove its listener after nulling the fields.
 */
package flipboard.gui.notifications;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.service.FlipboardManager;
import flipboard.util.ActivityUtil;
import android.widget.Button;
import android.widget.ListView;
import android.support.v4.widget.SwipeRefreshLayout;

public class NotificationsFragment_ViewBinder<T extends NotificationsFragment> implements ViewBinder {
    @Override
    public final Unbinder bind(final Finder finder, Object target, Object source) {
        final NotificationsFragment fragment = (NotificationsFragment) target;
        final NotificationsFragment_ViewBinder.InnerUnbinder unbinder = new InnerUnbinder<>(fragment);
        fragment.listView = finder.castView(finder.findRequiredView(source, 2131887021, "field 'listView'"), 2131887021, "field 'listView'", ListView.class);
        // The field is refreshLayout while the quoted name says swipeRefreshLayout; that text only
        // appears in the error when the view is missing or of the wrong class.
        fragment.refreshLayout = finder.castView(finder.findRequiredView(source, 2131887020, "field 'swipeRefreshLayout'"), 2131887020, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
        fragment.emptyView = finder.findRequiredView(source, 2131887022, "field 'emptyView'");
        View view1 = finder.findRequiredView(source, 2131887023, "field 'findFriendsButton' and method 'open'");
        fragment.findFriendsButton = finder.castView(view1, 2131887023, "field 'findFriendsButton'", Button.class);
        unbinder.findFriendsView = view1;
        view1.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View clickedView) {
                // The user id is read from FlipboardManager.INSTANCE at click time, so it belongs
                // to whichever user is current then; getContext returns null if the fragment has
                // been detached by that time.
                ActivityUtil.openFindFriends(fragment.getContext(), FlipboardManager.INSTANCE.getUser().uid,
                        "notification");
            }
        });
        return unbinder;
    }

    protected static class InnerUnbinder<T extends NotificationsFragment> implements Unbinder {
        View findFriendsView;
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
          T target = this.target;
          // A second unbind throws, as target is null after the first.
          if (target == null) throw new IllegalStateException("Bindings already cleared.");
          target.listView = null;
          target.refreshLayout = null;
          target.emptyView = null;
          target.findFriendsButton = null;
          findFriendsView.setOnClickListener(null);
          findFriendsView = null;
          this.target = null;
        }
    }
}
