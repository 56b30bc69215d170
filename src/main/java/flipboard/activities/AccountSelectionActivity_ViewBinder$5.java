/*
 * Click handler for the twitter sign-in button: a tap passes the twitter sign-in method and the
 * activity's inFirstLaunch, loginOnly and navFrom values to the activity's
 * externalServiceLoginHelper.signIn.
 */
package flipboard.activities;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import flipboard.util.AccountHelper;

class AccountSelectionActivity_ViewBinder$5 extends DebouncingOnClickListener {
  final AccountSelectionActivity_ViewBinder this$0;
  
  final AccountSelectionActivity val$target;
  
  AccountSelectionActivity_ViewBinder$5(AccountSelectionActivity_ViewBinder binder, AccountSelectionActivity target) {
    this$0 = binder;
    val$target = target;
  }
  
  @Override
  public final void doClick(View view) {
    AccountSelectionActivity accountSelectionActivity = val$target;
    AccountHelper.SignInMethod signInMethod = AccountHelper.SignInMethod.twitter;
    // The flags are read at tap time, not when the listener is built, so any later change to them
    // on the activity is used.
    boolean inFirstLaunch = accountSelectionActivity.inFirstLaunch, loginOnly = accountSelectionActivity.loginOnly;
    String navFrom = accountSelectionActivity.navFrom;
    accountSelectionActivity.externalServiceLoginHelper.signIn(signInMethod, inFirstLaunch, loginOnly, navFrom);
  }
}
