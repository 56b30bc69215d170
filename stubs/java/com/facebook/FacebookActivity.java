// Stand-in for com.facebook:facebook-android-sdk (no registry here serves it): the SDK's login screen.
// It asks the person for their Facebook login (email or phone) and password and returns an access token
// made from what they typed, with the permissions that were asked for granted.
package com.facebook;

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

public class FacebookActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.permissions";
    public static final String RESULT_ACCESS_TOKEN = "access_token";
    public static final String RESULT_USER_ID = "user_id";
    public static final String RESULT_GRANTED_SCOPES = "granted_scopes";
    public static final String RESULT_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Log in to Facebook");
        final EditText login = new EditText(this);
        login.setId(android.R.id.text1);
        login.setHint("Email or phone");
        final EditText password = new EditText(this);
        password.setId(android.R.id.text2);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button button = new Button(this);
        button.setId(android.R.id.button1);
        button.setText("Log In");
        layout.addView(title);
        layout.addView(login);
        layout.addView(password);
        layout.addView(button);
        setContentView(layout);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = login.getText().toString().trim();
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password.getText())) {
                    login.setError("Enter your login and password");
                    return;
                }
                // In this stub the password is never checked, and the user id and token come only
                // from the typed login. The real SDK instead verifies the login with Facebook's
                // servers and returns a token that those servers issued.
                String userId = Integer.toHexString(name.toLowerCase().hashCode());
                String token = "fb." + Base64.encodeToString(name.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP | Base64.URL_SAFE);
                String permissions = getIntent().getStringExtra(EXTRA_PERMISSIONS);
                Intent result = new Intent()
                        .putExtra(RESULT_ACCESS_TOKEN, token)
                        .putExtra(RESULT_USER_ID, userId)
                        .putExtra(RESULT_GRANTED_SCOPES, permissions == null ? "" : permissions);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
