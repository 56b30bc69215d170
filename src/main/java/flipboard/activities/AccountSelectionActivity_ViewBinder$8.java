/*
 * Handles taps on the credential form's next button. It shows a progress dialog, reads the three
 * text fields, and then signs in or creates an account through AccountHelper, passing
 * savedCredentialId and the activity itself as the last argument.
 */
package flipboard.activities;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import flipboard.util.AccountHelper;

class AccountSelectionActivity_ViewBinder$8 extends DebouncingOnClickListener {
  final AccountSelectionActivity_ViewBinder this$0;
  
  final AccountSelectionActivity val$target;
  
  AccountSelectionActivity_ViewBinder$8(AccountSelectionActivity_ViewBinder binder, AccountSelectionActivity target) {
    this$0 = binder;
    val$target = target;
  }
  
  @Override
  public final void doClick(View view) {
    AccountSelectionActivity accountSelectionActivity = val$target;
    accountSelectionActivity.showProgressDialog();
    // Username or email and full name are trimmed but the password is not, so spaces around a
    // password are sent as typed.
    String emailOrUsername = accountSelectionActivity.usernameOrEmailEditText.getText().toString().trim();
    String fullName = accountSelectionActivity.fullNameEditText.getText().toString().trim();
    String password = accountSelectionActivity.passwordEditText.getText().toString();
    // loginOnly picks the path. If true, it signs in with email and password. If false, it creates
    // an account and also sends the full name.
    if (accountSelectionActivity.loginOnly) {
      AccountHelper.signInWithEmail(emailOrUsername, password, accountSelectionActivity.savedCredentialId, accountSelectionActivity);
    } else {
      AccountHelper.createAccountWithEmail(emailOrUsername, password, fullName, accountSelectionActivity.savedCredentialId, accountSelectionActivity);
    } 
  }
}
