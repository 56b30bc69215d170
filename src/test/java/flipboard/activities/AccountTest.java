/*
 * Robolectric tests that walk the account flows through the app's real activities: sign-up on the
 * cover, log-out, sign-in with a wrong and then the right password, connecting and removing a
 * service account, a sign-in form's help link, and the compose account chooser. The static helpers
 * build on each other. startOnCover builds LaunchActivity and then the activity it started; tap
 * opens the login screen the cover asked for; typeAndSubmit sends the email form; signUp adds the
 * details page. Asynchronous steps wait on FirstLaunchTest.waitFor with a condition, and all tests
 * act on the shared FlipboardManager.INSTANCE.
 */
package flipboard.activities;

import static flipboard.activities.FirstLaunchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.FacebookActivity;

import java.util.HashSet;

import flipboard.app.R;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.board.HomeTest;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.section.SectionScreenTest;
import flipboard.model.ConfigService;
import flipboard.model.UserInfo;
import flipboard.model.UserService;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs 3 and 4: a Flipboard account is created from the cover, logs out and logs in again from the next start's cover
 * (a wrong password refused); a service account is connected through its sign-in, its page lists its sections, and it
 * is removed in settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** Starts the app anew: a user who is not signed in lands on the cover. */
    static FirstLaunchCoverActivity startOnCover() {
        // The cover is built from the intent LaunchActivity started, so it opens the way a fresh
        // start routes a signed-out user.
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        return Robolectric.buildActivity(FirstLaunchCoverActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
    }

    /** Taps a view of the cover and opens the account screen it asks for. */
    static AccountLoginActivity tap(FirstLaunchCoverActivity cover, int id) {
        cover.findViewById(id).performClick();
        // The cover starts the login screen for a result. The request is only peeked, so a later
        // getNextStartedActivityForResult can still take it to return the result.
        return Robolectric.buildActivity(AccountLoginActivity.class, shadowOf(cover).peekNextStartedActivityForResult().intent).setup().get();
    }

    static void typeAndSubmit(AccountLoginActivity login, String email, String password) throws Exception {
        login.findViewById(R.id.signup_login_email_button).performClick();
        // no saved credential: the account picker of the device comes up, and the person types instead
        waitFor(() -> shadowOf(login).getLastIntentSenderRequest() != null);
        shadowOf(login).callOnActivityResult(shadowOf(login).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        ((TextView) login.findViewById(R.id.signup_login_email_username_or_email_edit_text)).setText(email);
        ((TextView) login.findViewById(R.id.signup_login_email_password_edit_text)).setText(password);
        // The Next button is asserted enabled before the click, so the test stops here if the form
        // does not accept the typed values.
        assertTrue(login.findViewById(R.id.signup_login_email_next_button).isEnabled());
        login.findViewById(R.id.signup_login_email_next_button).performClick();
    }

    /** Signs up from the cover's continue button with the email, then names the account on the details page. */
    static AccountLoginActivity signUp(FirstLaunchCoverActivity cover, String email, String name, String username) throws Exception {
        AccountLoginActivity signUp = tap(cover, R.id.continue_button);
        // Every account made through signUp gets this password, which the sign-in test types back
        // later.
        typeAndSubmit(signUp, email, "s3cret");
        TextView fullName = (TextView) signUp.findViewById(R.id.signup_login_full_name_edit_text);
        waitFor(() -> fullName.length() > 0); // the details page comes with the new account's name
        fullName.setText(name);
        ((TextView) signUp.findViewById(R.id.signup_login_username_edit_text)).setText(username);
        // The details page's Next button is awaited, not assumed enabled, after the name and
        // username are typed.
        waitFor(() -> signUp.findViewById(R.id.signup_login_details_next_button).isEnabled());
        signUp.findViewById(R.id.signup_login_details_next_button).performClick();
        // RESULT_OK as the result code marks the sign-up done. The activity is returned so callers
        // can check its result.
        waitFor(() -> shadowOf(signUp).getResultCode() == Activity.RESULT_OK);
        return signUp;
    }

    @Test
    public void aNewAccountSignedUpOnTheCoverLogsOutAndLogsInAgainOnTheCoverAndAWrongPasswordIsRefused() throws Exception {
        FlipboardManager manager = FlipboardManager.INSTANCE;
        FirstLaunchCoverActivity cover = startOnCover();
        AccountLoginActivity signUp = signUp(cover, "rita@example.org", "Rita Reader", "ritareader");
        // The new user's uid is kept to show that the later sign-in restores this same account.
        String uid = manager.getUser().uid;
        // Signing up leaves the server's experiments stored in shared preferences under
        // experiments_from_server.
        assertNotNull(manager.getSharedPrefs().getString("experiments_from_server", null));
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertEquals("Rita Reader", manager.getUser().getAccountForService("flipboard").getName());

        // Building LogOutActivity shows a confirmation dialog at once, and its positive button
        // logs out.
        LogOutActivity logOut = Robolectric.buildActivity(LogOutActivity.class).setup().get();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> manager.getUser().isAnonymous());
        assertTrue(manager.getUser().isAnonymous());
        assertTrue(logOut.isFinishing());

        // A second start lands on the cover again, and this time it shows the sign-in link.
        FirstLaunchCoverActivity nextCover = startOnCover();
        assertEquals(View.VISIBLE, nextCover.findViewById(R.id.sign_in_text_view).getVisibility());
        AccountLoginActivity signIn = tap(nextCover, R.id.sign_in_text_view);
        typeAndSubmit(signIn, "rita@example.org", "guess!!");
        // The refusal arrives as a new dialog, so waiting for a dialog other than the log-out
        // confirmation tells when it has appeared.
        waitFor(() -> ShadowDialog.getLatestDialog() != confirm);
        MaterialDialog refused = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("The password is not correct", refused.getContentView().getText().toString());
        assertTrue(manager.getUser().isAnonymous());

        ((TextView) signIn.findViewById(R.id.signup_login_email_password_edit_text)).setText("s3cret");
        // On the same screen only the password is retyped before Next is pressed again.
        signIn.findViewById(R.id.signup_login_email_next_button).performClick();
        waitFor(() -> shadowOf(signIn).getResultCode() == Activity.RESULT_OK);
        // The same uid and name as before show that the existing account was signed into.
        assertEquals(uid, manager.getUser().uid);
        assertEquals("Rita Reader", manager.getUser().getAccountForService("flipboard").getName());
        // The login's result is handed back to the cover with the very intent the cover started.
        // The cover then starts an activity which, built as LaunchActivity, sends a signed-in user
        // to HomeCarouselActivity.
        shadowOf(nextCover).receiveResult(shadowOf(nextCover).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(signIn).getResultIntent());
        Activity start = Robolectric.buildActivity(LaunchActivity.class, shadowOf(nextCover).getNextStartedActivity()).setup().get();
        assertEquals(HomeCarouselActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    /** The position of the service's row in the accounts list, or -1. */
    private static int row(ListView list, String service) {
        // Every row is checked, and the service id is compared only on rows that are ConfigService
        // items.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof ConfigService && service.equals(((ConfigService) list.getItemAtPosition(i)).id)) {
                return i;
            }
        }
        return -1;
    }

    private static PreferenceCategory accountRows(SettingsActivity settings) {
        // The settings preferences live in the fragment tagged "0". accountRows returns null when
        // the account category is absent.
        PreferenceFragment preferences = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("0");
        return (PreferenceCategory) preferences.findPreference("pref_cat_account_settings");
    }

    @Test
    public void aFacebookAccountIsConnectedThroughItsSignInAndRemovedInSettings() throws Exception {
        FlipboardManager manager = FlipboardManager.INSTANCE;
        // An account is created through the client and signed in directly, without the sign-up
        // screens.
        UserInfo created = FlapClient.getClient().connect("fan@example.org", "Fan", "s3cret", null, "android", null)
                .toBlocking().single();
        manager.onLoggedIn(created);
        // A package with the Facebook app's name is registered as installed before the connect
        // screen starts.
        PackageInfo facebookApp = new PackageInfo();
        facebookApp.packageName = "com.facebook.katana";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebookApp);

        Intent connect = new Intent().putExtra("service", "facebook");
        ServiceLoginActivity login = Robolectric.buildActivity(ServiceLoginActivity.class, connect).setup().get();
        // ServiceLoginActivity starts the service's sign-in activity. Its result code and intent
        // are then handed back by hand, as the system would deliver them.
        Intent signIn = shadowOf(login).getNextStartedActivity();
        FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, signIn).setup().get();
        ((TextView) facebook.findViewById(android.R.id.text1)).setText("fan@example.org");
        ((TextView) facebook.findViewById(android.R.id.text2)).setText("fb-password");
        facebook.findViewById(android.R.id.button1).performClick();
        shadowOf(login).receiveResult(signIn, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        waitFor(() -> login.isFinishing());
        assertNotNull(manager.getUser().getAccountForService("facebook"));

        // in the accounts list, the connected account opens its page, which lists its sections
        GenericFragmentActivity accounts = Robolectric.buildActivity(GenericFragmentActivity.class,
                GenericFragmentActivity.createIntent(RuntimeEnvironment.getApplication(), null, 2, "test")).setup().get();
        ListView list = SectionScreenTest.find(accounts.getWindow().getDecorView(), ListView.class, new HashSet<>());
        // The row search is retried until the facebook row has loaded into the list.
        waitFor(() -> row(list, "facebook") >= 0);
        // A click at that row's position opens ServiceListActivity, whose first section should
        // carry the account's name.
        list.performItemClick(null, row(list, "facebook"), 0);
        ServiceListActivity page = Robolectric.buildActivity(ServiceListActivity.class, shadowOf(accounts).getNextStartedActivity()).setup().get();
        ContentDrawerView sections = SectionScreenTest.find(page.getWindow().getDecorView(), ContentDrawerView.class, new HashSet<>());
        waitFor(() -> sections.adapter.getCount() > 0);
        assertEquals(manager.getUser().getAccountForService("facebook").getName(), sections.adapter.getItemAt(0).getTitle());

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The first row of the accounts category is expected to be the connected service.
        Preference facebookRow = accountRows(settings.get()).getPreference(0);
        assertEquals("Facebook", facebookRow.getTitle().toString());
        // The row's click listener is called directly, and the activity it starts is built as
        // ServiceSettingsActivity.
        facebookRow.getOnPreferenceClickListener().onPreferenceClick(facebookRow);
        Intent open = shadowOf(settings.get()).getNextStartedActivity();
        ServiceSettingsActivity serviceSettings = Robolectric.buildActivity(ServiceSettingsActivity.class, open).setup().get();
        serviceSettings.findViewById(R.id.sign_out_button).performClick();
        // Idling the main looper lets the sign-out confirmation dialog appear before its positive
        // button is pressed.
        ShadowLooper.idleMainLooper();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> manager.getUser().getAccountForService("facebook") == null);
        assertNull(manager.getUser().getAccountForService("facebook"));
        // The service settings' result is passed back to settings, and idling the looper lets
        // settings rebuild its preferences.
        shadowOf(settings.get()).receiveResult(open, shadowOf(serviceSettings).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        assertNull(accountRows(settings.get())); // with no account left, settings drop the accounts category
        // A fresh login lists the account's services on the server side. None may be facebook,
        // which shows the removal reached the server as well.
        for (UserService service : FlapClient.getClient().login("fan@example.org", "s3cret").toBlocking().single().myServices) {
            assertFalse(service.service, "facebook".equals(service.service));
        }
    }

    @Test
    public void aSignInFormsHelpLinkOpensTheHelpCenter() {
        Intent connect = new Intent().putExtra("service", "readitlater");
        // The readitlater sign-in form is used. Its help link is found as the TextView whose text
        // equals the help_button string.
        ServiceLoginActivity login = Robolectric.buildActivity(ServiceLoginActivity.class, connect).setup().get();
        View help = HomeTest.find(login.getWindow().getDecorView(), v -> v instanceof TextView
                && login.getString(R.string.help_button).contentEquals(((TextView) v).getText()));
        HomeTest.onScreen(help).performClick();
        Intent open = shadowOf(login).getNextStartedActivity();
        assertEquals(GenericFragmentActivity.class.getName(), open.getComponent().getClassName());
        // The help opens in a GenericFragmentActivity whose fragment_title extra is the
        // help_center_title string.
        assertEquals(login.getString(R.string.help_center_title), open.getStringExtra("fragment_title"));
        // the help center's toolbar shows its loading indicator while the page loads
        GenericFragmentActivity center = Robolectric.buildActivity(GenericFragmentActivity.class, open).setup().get();
        HomeTest.onScreen(center.findViewById(R.id.toolbar_loading));
    }

    @Test
    public void theComposeAccountChooserListsTheUsersAccounts() throws Exception {
        // A newly created account is signed in so the chooser has a known account to list.
        FlipboardManager.INSTANCE.onLoggedIn(FlapClient.getClient()
                .connect("poster@example.org", "Poster", "s3cret", null, "android", null).toBlocking().single());
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class).setup().get();
        // Tapping the account holder starts ChooseAccountActivity, which is then built from that
        // intent.
        compose.findViewById(R.id.account_holder).performClick();
        Intent choose = shadowOf(compose).getNextStartedActivity();
        ChooseAccountActivity chooser = Robolectric.buildActivity(ChooseAccountActivity.class, choose).setup().get();
        ListView accounts = (ListView) chooser.findViewById(R.id.choose_account_list);
        // The test waits for at least two rows. Row 0 is the header leading to services, and row 1
        // is the signed-in account, titled "poster".
        waitFor(() -> accounts.getChildCount() > 1);
        assertEquals(chooser.getString(R.string.service_picker_to_services),
                ((TextView) accounts.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("poster", ((TextView) accounts.getChildAt(1).findViewById(R.id.share_service_picker_item_title)).getText().toString());
    }
}
