/*
 * Click handler for the email sign-in button of AccountSelectionActivity. Each tap first records
 * the sign-in tap with the activity's first-launch, login-only and navigation-source values, then
 * shows the credential form or tries saved credentials first.
 */
package flipboard.activities;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import flipboard.app.FlipboardApplication;
import flipboard.util.AccountHelper;
import flipboard.util.FirstLaunchHelper;

class AccountSelectionActivity_ViewBinder$1 extends DebouncingOnClickListener {
  final AccountSelectionActivity_ViewBinder this$0;
  final AccountSelectionActivity val$target;
  
  AccountSelectionActivity_ViewBinder$1(AccountSelectionActivity_ViewBinder binder, AccountSelectionActivity target) {
    this$0 = binder;
    val$target = target;
  }
  
  @Override
  public final void doClick(View view) {
    AccountSelectionActivity accountSelectionActivity = val$target;
    FirstLaunchHelper.trackSignInTap(accountSelectionActivity.inFirstLaunch, accountSelectionActivity.loginOnly, accountSelectionActivity.navFrom, AccountHelper.SignInMethod.flipboard);
    // When FlipboardApplication.initialized is true, the saved-credentials request is skipped and
    // the form shows at once. Otherwise the request runs, and the form shows only if it returns
    // false.
    if (FlipboardApplication.initialized || !accountSelectionActivity.externalServiceLoginHelper.requestSavedCredentials())
      accountSelectionActivity.showCredentialForm(null); 
  }
}
