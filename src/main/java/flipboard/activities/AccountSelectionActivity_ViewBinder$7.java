/*
 * Opens the account help page in a detail screen started for a result when its button on the
 * account selection screen is clicked.
 */
package flipboard.activities;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import flipboard.service.FlipboardManager;
import flipboard.util.FlipboardUtil;

class AccountSelectionActivity_ViewBinder$7 extends DebouncingOnClickListener {
  final AccountSelectionActivity_ViewBinder this$0;
  
  final AccountSelectionActivity val$target;
  
  AccountSelectionActivity_ViewBinder$7(AccountSelectionActivity_ViewBinder binder, AccountSelectionActivity target) {
    this$0 = binder;
    val$target = target;
  }
  
  @Override
  public final void doClick(View view) {
    AccountSelectionActivity accountSelectionActivity = val$target;
    // The address comes from the config settings. With none configured the click does nothing;
    // otherwise resolveServiceUrl turns it into the address that is opened.
    String helpUrl = FlipboardManager.INSTANCE.getConfigSetting().AccountHelpURLString;
    if (helpUrl != null)
      FlipboardUtil.openUrlInDetailForResult(accountSelectionActivity, FlipboardManager.INSTANCE.resolveServiceUrl(helpUrl)); 
  }
}
