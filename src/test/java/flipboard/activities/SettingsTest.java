/*
 * Opens settings sections as fragments inside SettingsActivity, clicks preferences by key and
 * works through the dialogs they show, then restarts the app to see what was kept. startAppAgain
 * builds a second FlipboardApplication on the running app's base context, so saved preferences and
 * files carry over. Dialogs are reached through ShadowDialog after the main looper is idled, and
 * list items are clicked through adapters and RecyclerView holders. The web sign-in test talks to
 * the stub server over plain HTTP and fakes a barcode scanner app through the shadow package
 * manager.
 */
package flipboard.activities;

import static flipboard.activities.FirstLaunchTest.waitFor;
import static flipboard.gui.board.HomeTest.onScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import flapstub.FlapStubServer;
import flipboard.app.FlipboardApplication;
import flipboard.app.StubServerApplication;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.model.UserInfo;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Job 12, settings and tools: a changed setting outlives a restart; the tools screen's server url takes the app's requests; a web sign-in page's code is authorized. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The app started anew on the same storage, as the alarm set by FlipboardApplication.restartApp starts it. */
    private static void startAppAgain() {
        // A new instance attached by reflection to the same base context reads the same
        // preferences and files as the first. onCreate then runs startup again over that stored
        // state.
        FlipboardApplication app = new FlipboardApplication();
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
    }

    static FLPreferenceFragment openSection(int sectionKey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("pref_section_key", sectionKey);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Returns null unless SettingsActivity added the fragment under a tag equal to the key's
        // decimal form, for example "4" for key 4.
        return (FLPreferenceFragment) settings.getFragmentManager().findFragmentByTag(String.valueOf(sectionKey));
    }

    static void clickPreference(FLPreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Searches the adapter's rows rather than the visible children, so a preference scrolled
        // off screen is still found, and the row view for the click is made fresh. Idling the
        // looper lets the dialog or activity the click posts appear before returning. A missing
        // key fails the test.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static MaterialDialog latestDialog() {
        // Idling first lets a dialog posted by the last click be shown, so that dialog is the one
        // returned. The cast fails if the latest dialog is not a MaterialDialog.
        ShadowLooper.idleMainLooper();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void chooseItem(MaterialDialog dialog, CharSequence item) {
        RecyclerView items = dialog.getRecyclerView();
        // View holders exist only after measure and layout. The tall bounds bind rows further down
        // the list, which the lookup below needs.
        items.measure(0, 0);
        items.layout(0, 0, 1000, 5000);
        // An item not in the list gives position -1 and no holder, so the click throws.
        int position = dialog.getItems().indexOf(item);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aTextSizeChosenInSettingsIsKeptAfterARestart() {
        clickPreference(openSection(0), "pref_font_size");
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // The stored value 115 must come back after the restart as a font scale of 1.15, which is
        // 115 divided by 100.
        sizes.getListView().performItemClick(null, 2, 2); // Large, 115
        ShadowLooper.idleMainLooper();

        startAppAgain();
        ListPreference fontSize = (ListPreference) openSection(0).findPreference("pref_font_size");
        assertEquals("115", fontSize.getValue());
        assertEquals("Large", fontSize.getSummary());
        assertEquals(1.15f, FlipboardApplication.instance.getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    public void aServerUrlChosenInToolsTakesTheAppsRequestsAfterTheRestart() throws Exception {
        // A second stub server with its own base URL, so a request URL that begins with that base
        // can only come from the new setting.
        FlapStubServer other = FlapStubServer.start(0);
        try {
            FLPreferenceFragment tools = openSection(4);
            clickPreference(tools, "server_baseurl");
            // Choosing the custom entry opens a second dialog with a text field for the URL.
            chooseItem(latestDialog(), tools.getString(R.string.custom_ellipsis));
            MaterialDialog custom = latestDialog();
            ((EditText) custom.getCustomView().findViewById(R.id.edit_text)).setText(other.baseUrl());
            custom.getActionButton(DialogAction.POSITIVE).performClick();

            MaterialDialog urls = latestDialog(); // shown again, the new url among its items
            chooseItem(urls, other.baseUrl());
            // Choosing the new URL and confirming it stores the setting, and a third dialog then
            // offers to restart.
            urls.getActionButton(DialogAction.POSITIVE).performClick();
            latestDialog().getActionButton(DialogAction.POSITIVE).performClick(); // restart now

            AlarmManager alarms = (AlarmManager) tools.getActivity().getSystemService(Context.ALARM_SERVICE);
            // The restart is scheduled as an alarm whose pending intent opens LaunchActivity. The
            // test reads that intent instead of firing it and runs startAppAgain in its place.
            Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
            assertEquals(LaunchActivity.class.getName(), restart.getComponent().getClassName());
            assertTrue(tools.getActivity().isFinishing());

            startAppAgain();
            // A fresh account request after the restart. The last entry in the crash info's
            // request URLs is this request, which shows which server it went to.
            UserInfo info = FlapClient.getClient().connect("moved@example.org", "Moved Reader", "s3cret", null, "android", null)
                    .toBlocking().single();
            assertTrue(info.success);
            assertTrue(FlipboardManager.INSTANCE.getCrashInfo().networkRequestUrls.getLast().startsWith(other.baseUrl()));
        } finally {
            // Stopped in finally so a failing assertion does not leave the server running into
            // later tests.
            other.stop();
        }
    }

    @Test
    public void aboutTheJsonExplorerTheDaydreamSettingsAndTheDebugLayoutsOpenAndDoTheirWork() throws Exception {
        // A logged-in user gives the about screen a uid to show.
        FlipboardManager.INSTANCE.onLoggedIn(FlapClient.getClient()
                .connect("about@example.org", "About Reader", "s3cret", null, "android", null).toBlocking().single());
        FLPreferenceFragment general = openSection(0);
        clickPreference(general, "pref_about");
        Intent aboutIntent = shadowOf(general.getActivity()).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(onScreen(about.versionText).getText().toString().endsWith(FlipboardApplication.getVersionName()));
        assertEquals(FlipboardManager.INSTANCE.getUser().uid, onScreen(about.userIdText).getText().toString());

        // The section is refreshed and polled until it has items, since the JSON explorer needs a
        // real feed item to show.
        Section section = FlipboardManager.INSTANCE.getUser().getSection("flipboard/topic%2Ftechnology");
        Section.refresh(section, true);
        waitFor(section::hasItems);
        FeedItem item = section.items.get(0);
        Intent json = new Intent(about, JsonExplorerActivity.class).putExtra("sectionId", section.getRemoteId())
                .putExtra("feedItemId", item.getId()).putExtra("displayType", JsonExplorerActivity.DisplayType.ITEM);
        JsonExplorerActivity explorer = Robolectric.buildActivity(JsonExplorerActivity.class, json).setup().get();
        // Waits until the item's title appears in the rendered JSON, then checks that the text
        // opens as a JSON object.
        waitFor(() -> explorer.jsonView.getText().toString().contains(item.getTitle()));
        ShadowLooper.idleMainLooper();
        assertTrue(onScreen(explorer.jsonView).getText().toString().startsWith("{"));

        // the system's daydream settings start it from outside the app
        assertTrue(about.getPackageManager().getActivityInfo(new ComponentName(about, FlipboardDreamSettings.class), 0).exported);
        // Built with no intent, the way the system starts it from outside the app.
        FlipboardDreamSettings dream = Robolectric.buildActivity(FlipboardDreamSettings.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView rows = (ListView) dream.findViewById(R.id.list);
        // Clicking row 1 must open a choice dialog. Picking the daily entry there must change what
        // getUpdateType returns.
        rows.performItemClick(onScreen(rows.getChildAt(1)), 1, 1);
        chooseItem(latestDialog(), dream.getString(R.string.dream_update_daily));
        assertEquals(FlipboardDreamSettings.UpdateType.ALWAYS, FlipboardDreamSettings.getUpdateType());
        // Built without an intent. The test checks only that its toolbar shows and that its first
        // list row exists.
        DebugLayoutActivity debug = Robolectric.buildActivity(DebugLayoutActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(debug.getToolbar().isShown()); // the one it titles
        onScreen(((ListView) debug.findViewById(R.id.list)).getChildAt(0)); // a template
    }

    private static String fetch(String url) throws Exception {
        // Uses its own OkHttpClient, not the app's. execute blocks until the response arrives, and
        // the body is read whole as a string.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    /** Taps Scan code; the phone's barcode scanner app answers with the code it read: the title of the dialog that follows. */
    private static String scan(Activity screen, String code) throws Exception {
        // The dialog shown before the tap is kept so the wait ends only when a different one
        // appears.
        Dialog before = ShadowDialog.getLatestDialog();
        onScreen(screen.findViewById(R.id.scan_qr_code_button)).performClick();
        Intent scanner = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The result is delivered against the very intent the screen started for result, with the
        // code in its SCAN_RESULT extra.
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString();
    }

    @Test
    public void aCodeFromTheWebSignInPageIsAuthorizedAndAMadeUpOneIsRefused() throws Exception {
        FlipboardManager.INSTANCE.onLoggedIn(FlapClient.getClient()
                .connect("web.reader@example.org", "Web Reader", "s3cret", null, "android", null).toBlocking().single());
        String signInPage = StubServerApplication.server.baseUrl() + "web/login";
        String page = fetch(signInPage);
        // group() is the whole authorize link, the text a barcode would hold. group(1) is the
        // token alone, which the page accepts as a query parameter.
        Matcher code = Pattern.compile("flipboard://authorize\\?token=(\\w+)").matcher(page);
        assertTrue(page, code.find());
        // An activity with a SCAN filter is registered so the app's scan request resolves.
        // Implicit intents passed to startActivity need CATEGORY_DEFAULT in the filter.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter scans = new IntentFilter("com.google.zxing.client.android.SCAN");
        scans.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner, scans);

        FLPreferenceFragment general = openSection(0);
        clickPreference(general, "pref_authorize_web_login");
        // The authorize screen is built from the intent the preference click started, hosted in
        // GenericFragmentActivity.
        Activity authorize = Robolectric.buildActivity(GenericFragmentActivity.class,
                shadowOf(general.getActivity()).getNextStartedActivity()).setup().get();
        assertEquals(authorize.getString(R.string.scan_qr_success_title), scan(authorize, code.group()));
        // Fetched again with the token, the page must now name the signed-in account, which shows
        // the server recorded the authorization.
        assertTrue(fetch(signInPage + "?token=" + code.group(1)).contains("Signed in as Web Reader"));
        // A link of the same form with an unknown token must give the failure title.
        assertEquals(authorize.getString(R.string.scan_qr_failed_title), scan(authorize, "flipboard://authorize?token=made-up"));
    }
}
