// Stand-in for com.twitter.sdk.android:twitter-core (no registry here serves it): the Twitter authorization
// screen. The person types their username and password; the activity returns a token made from them.
package com.twitter.sdk.android.core.identity;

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

import java.nio.charset.Charset;

public class OAuthActivity extends Activity {
    static final String EXTRA_SCREEN_NAME = "screen_name";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_TOKEN = "tk";
    static final String EXTRA_TOKEN_SECRET = "ts";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Authorize app to use your Twitter account");
        final EditText name = new EditText(this);
        name.setId(android.R.id.text1);
        name.setHint("Username or email");
        final EditText password = new EditText(this);
        password.setId(android.R.id.text2);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button button = new Button(this);
        button.setId(android.R.id.button1);
        button.setText("Authorize app");
        layout.addView(title);
        layout.addView(name);
        layout.addView(password);
        layout.addView(button);
        setContentView(layout);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String screenName = name.getText().toString().trim();
                if (screenName.startsWith("@")) {
                    screenName = screenName.substring(1);
                }
                if (TextUtils.isEmpty(screenName) || TextUtils.isEmpty(password.getText())) {
                    name.setError("Enter your username and password");
                    return;
                }
                // No request reaches Twitter, unlike Twitter Kit, which gets the token through
                // Twitter's OAuth web flow: here any non-empty name and password succeed, the
                // token is "tw." plus the URL-safe Base64 of the lowercased name, the user id is
                // that name's hash with the sign bit cleared, and the secret is the password's
                // hash in hex.
                byte[] bytes = screenName.toLowerCase().getBytes(Charset.forName("UTF-8"));
                setResult(RESULT_OK, new Intent()
                        .putExtra(EXTRA_SCREEN_NAME, screenName)
                        .putExtra(EXTRA_USER_ID, (long) (screenName.toLowerCase().hashCode() & 0x7fffffff))
                        .putExtra(EXTRA_TOKEN, "tw." + Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE))
                        .putExtra(EXTRA_TOKEN_SECRET, Integer.toHexString(password.getText().toString().hashCode())));
                finish();
            }
        });
    }
}
