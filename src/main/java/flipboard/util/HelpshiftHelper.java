package flipboard.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import flipboard.activities.GenericFragmentActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;

/**
 * The app's help and support entry points. The help center and its sections open in the in-app help web
 * view (GenericFragmentActivity's WebHelpFragment); contacting support opens an email to the support
 * address that carries what support needs to know (app version, device, user and where it was opened from).
 */
public class HelpshiftHelper {

    static final String HELP_CENTER_URL = "https://flipboard.helpshift.com/a/flipboard/";
    static final String SUPPORT_EMAIL = "support@flipboard.com";
    private static final int FRAGMENT_TYPE_HELP_WEB = 17;

    private HelpshiftHelper() {
    }

    /** Opens the help center. */
    public static void showHelpCenter(Activity activity) {
        showSection(activity, HELP_CENTER_URL);
    }

    /** Opens one page (section) of the help center. */
    public static void showSection(Activity activity, String helpUrl) {
        Intent intent = GenericFragmentActivity.createIntent(activity, activity.getString(R.string.help_center_title), FRAGMENT_TYPE_HELP_WEB, "help");
        intent.putExtra("extra_help_url", helpUrl != null ? helpUrl : HELP_CENTER_URL);
        activity.startActivity(intent);
    }

    /** Lets the user write to support (from a "rate me" or similar prompt). */
    public static void openSupport(Activity activity, String navFrom) {
        contactSupport(activity, navFrom);
    }

    public static void openContactUs(Activity activity, String navFrom) {
        contactSupport(activity, navFrom);
    }

    public static void openChat(Activity activity, String navFrom) {
        contactSupport(activity, navFrom);
    }

    private static void contactSupport(Activity activity, String navFrom) {
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        email.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.contact_support_subject));
        email.putExtra(Intent.EXTRA_TEXT, Format.format("\n\n--\nApp version: %s\nDevice: %s %s, Android %s\nUDID: %s\nUser: %s\nOpened from: %s\n",
                FlipboardApplication.getVersionName(), Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE,
                FlipboardManager.INSTANCE.getUdid(), FlipboardManager.INSTANCE.getUser().uid, navFrom));
        try {
            activity.startActivity(email);
        } catch (ActivityNotFoundException e) {
            showHelpCenter(activity);
        }
    }
}
