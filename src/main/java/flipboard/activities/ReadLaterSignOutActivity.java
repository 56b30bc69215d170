/*
 * Shows one read-later account, named by the launching intent's extras, and removes it from the
 * user once a confirmation dialog is accepted. onCreate must run first, because it stores the
 * account id that signOut reads later. With no extras, the activity finishes at once and sets no
 * layout.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;

public class ReadLaterSignOutActivity extends FlipboardActivity {
    /**
     * Set only from the "account_id" extra in onCreate and may be null when that extra is absent;
     * String.valueOf turns a null id into the text "null" before the lookup.
     */
    String accountId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        setContentView(R.layout.read_later_sign_out);
        getToolbar().setTitle(extras.getString("account_name"));
        ((FLStaticTextView) findViewById(R.id.read_later_username)).setText(extras.getString("account_username"));
        this.accountId = extras.getString("account_id");
    }

    public void signOut(View v) {
        // The service name is looked up once and inserted into both the title format and the
        // message format.
        String service = FlipboardManager.getService(String.valueOf(this.accountId)).getName();
        FLAlertDialog.Builder builder = new FLAlertDialog.Builder(this).setTitle(Format.format(getString(R.string.sign_out_service_title_format), service)).setMessage(Format.format(getString(R.string.sign_out_service_message_format), service));
        builder.setPositiveButton(R.string.sign_out_button, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                ReadLaterSignOutActivity.this.dismissDialog(dialog);
                // The account is removed only on the positive button; cancel only dismisses the
                // dialog and leaves the activity open.
                ReadLaterSignOutActivity.this.user.removeAccount(ReadLaterSignOutActivity.this.accountId);
                // Result code 10 is set before finish so it is delivered to whoever started this
                // activity for a result.
                ReadLaterSignOutActivity.this.setResult(10);
                ReadLaterSignOutActivity.this.finish();
            }
        });
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                ReadLaterSignOutActivity.this.dismissDialog(dialog);
            }
        });
        showDialog(builder);
    }

    @Override
    public final String getPageName() {
        return "read_later_sign_out";
    }
}
