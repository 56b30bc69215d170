/*
 * Starts the sign-up flow right away, passes that flow's result code back to its own caller, then
 * finishes.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

/**
 * Deprecated Activity wrapper.
 *
 * @see flipboard.activities.AccountLoginActivity
 */
@Deprecated
public class LoginActivity extends FlipboardActivity {
    @Override // flipboard.activities.FlipboardActivity, android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A launch from briefing reports "briefing" as its origin; any other launch passes on the
        // caller's extra_nav_from value, which may be null.
        boolean fromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false);
        AccountLoginActivity.startSignUpForResult(this, true, fromBriefing ? "briefing" : intent.getStringExtra("extra_nav_from"), fromBriefing);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the result code is passed back. The returned intent is not forwarded, and
        // requestCode is not checked.
        setResult(resultCode);
        finish();
    }

    @Override // flipboard.activities.FlipboardActivity
    public final String getPageName() {
        return "login";
    }
}
