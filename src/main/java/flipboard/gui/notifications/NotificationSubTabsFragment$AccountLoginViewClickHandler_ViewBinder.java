/*
 * Wires the create-account and log-in buttons found in source to the matching methods of an
 * AccountLoginViewClickHandler. bind takes the target as an Object and casts it, so passing any
 * other type throws ClassCastException. The returned InnerUnbinder keeps both buttons so that
 * unbind can remove their listeners.
 */
package flipboard.gui.notifications;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class NotificationSubTabsFragment$AccountLoginViewClickHandler_ViewBinder<T extends NotificationSubTabsFragment.AccountLoginViewClickHandler> implements ViewBinder {

    @Override
    public final Unbinder bind(Finder finder, Object o, Object source) {
        final NotificationSubTabsFragment.AccountLoginViewClickHandler target = (NotificationSubTabsFragment.AccountLoginViewClickHandler) o;
        InnerUnbinder unbinder = new InnerUnbinder(target);
        // Both buttons are required: if the first id is missing, bind throws before any listener
        // is set; if the second is missing, the first listener stays attached and no unbinder is
        // returned.
        unbinder.createAccountButton = (View) finder.findRequiredView(source, 2131886529, "method 'onClickCreateAccount'");
        unbinder.createAccountButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.onClickCreateAccount();
            }
        });

        unbinder.loginButton = (View) finder.findRequiredView(source, 2131886530, "method 'onClickLogin'");
        unbinder.loginButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.onClickLogin();
            }
        });
        return unbinder;
    }

    protected static class InnerUnbinder<T extends NotificationSubTabsFragment.AccountLoginViewClickHandler> implements Unbinder {
        View createAccountButton;
        View loginButton;
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
          T target = this.target;
          // The field is read into a local before the check; a second call finds null and throws
          // instead of touching the already cleared buttons.
          if (target == null) throw new IllegalStateException("Bindings already cleared.");
          createAccountButton.setOnClickListener(null);
          createAccountButton = null;
          loginButton.setOnClickListener(null);
          loginButton = null;
          this.target = null;
        }
    }
}
