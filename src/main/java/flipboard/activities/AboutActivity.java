/*
 * Shows the version, build, device and user identifiers, and opens the terms, privacy policy and
 * licenses screens. It also intercepts touches to detect a three-step gesture that opens an extra
 * detail page.
 */
package flipboard.activities;

import flipboard.app.R;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import butterknife.ButterKnife;

import flipboard.app.FlipboardApplication;
import flipboard.gui.FLTextView;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.util.ActivityUtil;
import flipboard.util.FlipboardUtil;

/**
 * Shows version, build and device information
 */
public class AboutActivity extends FlipboardActivity {

    /**
     * Counts ACTION_DOWN events since the last reset; touchDownX and touchDownY hold where the
     * latest one started.
     */
    private int touchCount;
    private float touchDownX;
    private float touchDownY;
    FLTextView versionText;
    FLTextView copyrightText;
    FLTextView buildDateText;
    FLTextView udidText;
    FLTextView userIdText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity; returning here skips inflating
        // the layout.
        if (isFinishing()) return;
        setContentView(R.layout.about_activity);
        ButterKnife.bind(this);

        versionText.setText(Format.format("%s %s", getString(R.string.settings_flipboard_version), FlipboardApplication.getVersionName()));
        copyrightText.setText(Format.format("%s", getString(R.string.legal_copyright)));

        String buildDate = AndroidUtil.getBuildDate(this);

        int buildNumber = FlipboardApplication.getMinorVersion();
        // Shows, for example, "<date>, 4321, release", using the minor version as the build
        // number.
        buildDateText.setText(buildDate + ", " + buildNumber + ", release");
        udidText.setText(FlipboardManager.INSTANCE.getUdid());

        String userId = flipboardManager.getUser().uid;
        userIdText.setText(userId);
    }

    /**
     * Takes a View so it fits Android's onClick handler signature, and does nothing when the app
     * config has no URL.
     */
    public void openTermsOfUse(View view) {
        String url = flipboardManager.getAppConfig().TermsOfUseURLString;
        if (url != null) {
            FlipboardUtil.openUrlInDetailForResult(this, url);
        }
    }

    /**
     * Same pattern as openTermsOfUse, using the privacy policy URL.
     */
    public void openPrivacy(View view) {
        String url = flipboardManager.getAppConfig().PrivacyPolicyURLString;
        if (url != null) {
            FlipboardUtil.openUrlInDetailForResult(this, url);
        }
    }

    public void openLicenses(View view){
        ActivityUtil.openLicenses(this, getPageName());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true consumes the event, so the base dispatch and child views never receive
        // it.
        boolean handled = true;
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            // The down position is kept to measure the swipe on ACTION_UP. Only a count of 1
            // reaches the base dispatch below.
            case MotionEvent.ACTION_DOWN:
                touchCount++;
                touchDownX = ev.getX();
                touchDownY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                //Handle triple tap.
                if (touchCount == 1 && Math.abs(ev.getX() - touchDownX) < 50 && ev.getY() > touchDownY + 400) {
                        // Step one: a single touch that moves more than 400 px down while staying
                        // within 50 px horizontally is passed on without resetting touchCount, so
                        // the next touch counts as 2.
                        return super.dispatchTouchEvent(ev);
                }
                // Step two: a rightward swipe of more than 100 px within 50 px vertically returns
                // before the reset, so touchCount stays at 2 and the next touch becomes 3.
                if (touchCount == 2 && Math.abs(ev.getY() - touchDownY) < 50 && ev.getX() > touchDownX + 100) {
                    return handled;
                }
                if (touchCount == 3 && Math.abs(ev.getY() - touchDownY) < 50 && ev.getX() > touchDownX + 100) {
                    // Step three: another such rightward swipe opens the detail page, and the
                    // count is then reset just below.
                    FlipboardUtil.openUrlInDetail(this, "http://shortlink.example/about-android", null);
                }
                // Any second or third touch that ends here resets the sequence and is consumed.
                if (touchCount > 1) {
                    touchCount = 0;
                } else {
                    //A single touch falls through to the default handling
                    touchCount = 0;
                    break;
                }
                return handled;
            default:
                break;
        }
        //Only the first touch of a sequence is passed on to the default handling.
        if (touchCount <= 1 && !super.dispatchTouchEvent(ev)) {
            // handled becomes false only when the base dispatch reports the event as unhandled.
            handled = false;
        }
        return handled;
    }

    @Override
    public final String getPageName() {
        return "about";
    }
}
