/*
 * Immediately starts the sign-up flow in AccountLoginActivity for a result, then passes that
 * result code back to its own caller and finishes.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

@Deprecated
public class CreateAccountActivity extends FlipboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean isBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false);
        // When launched from the briefing, "briefing" replaces the extra_nav_from value as the
        // navigation source.
        AccountLoginActivity.startSignUpForResult(this, false,
                isBriefing ? "briefing" : intent.getStringExtra("extra_nav_from"), isBriefing);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is passed back; the returned data intent is not forwarded.
        setResult(resultCode);
        finish();
    }

    @Override
    public final String getPageName() {
        return "create_account";
    }
}
