// Stand-in for com.facebook.android:account-kit-sdk (no registry here serves it): the phone (or email)
// login screen. The person types their phone number (or email) and the code they were sent; the activity
// returns an AccountKitLoginResult whose token is made from what they typed.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;

import java.nio.charset.Charset;

public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "com.facebook.accountkit.sdk.ACCOUNT_KIT_ACTIVITY_CONFIGURATION";

    public enum ResponseType {
        CODE,
        TOKEN
    }

    public enum TitleType {
        APP_NAME,
        LOGIN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountKitConfiguration configuration = getIntent().getParcelableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        final boolean email = configuration != null && configuration.getLoginType() == LoginType.EMAIL;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(configuration != null && configuration.getTitleType() == TitleType.APP_NAME
                ? getApplicationInfo().loadLabel(getPackageManager()) : "Log in");
        final EditText identity = new EditText(this);
        identity.setId(android.R.id.text1);
        identity.setHint(email ? "Email address" : "Phone number");
        identity.setInputType(email ? InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_PHONE);
        final EditText code = new EditText(this);
        code.setId(android.R.id.text2);
        code.setHint("Confirmation code");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button button = new Button(this);
        button.setId(android.R.id.button1);
        button.setText("Next");
        layout.addView(title);
        layout.addView(identity);
        layout.addView(code);
        layout.addView(button);
        setContentView(layout);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String who = identity.getText().toString().trim();
                if (TextUtils.isEmpty(who) || TextUtils.isEmpty(code.getText())) {
                    identity.setError("Enter your " + (email ? "email" : "phone number") + " and the code");
                    return;
                }
                // This stub accepts any non-empty code and builds the token from the typed phone
                // number or email. The real Account Kit instead verifies the code it sent through
                // Facebook's servers.
                String accountId = Integer.toHexString(who.hashCode());
                AccessToken token = new AccessToken("ak." + Base64.encodeToString(who.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP | Base64.URL_SAFE), accountId);
                AccountKit.setCurrentAccessToken(AccountKitActivity.this, token);
                setResult(RESULT_OK, new Intent().putExtra(AccountKitLoginResult.RESULT_KEY, new AccountKitLoginResult(token, null, false)));
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent().putExtra(AccountKitLoginResult.RESULT_KEY, new AccountKitLoginResult(null, null, true)));
        super.onBackPressed();
    }
}
