/*
 * Takes a broadcast carrying user identity (an OAuth token, or a uid and tuuid pair) plus optional
 * category names, and brings the app's user state into line with it. With a token, onReceive first
 * asks the Flap client to convert it into userid, udid and tuuid, and syncUserState then runs from
 * that callback; otherwise the extras go to syncUserState directly. syncUserState adds a service
 * section for an already logged-in matching user, rebroadcasts the app's own uid when the user
 * does not match, or sets up a new user, down-syncs it and seeds sections from the first-launch
 * config. onReceive must set oauthToken before syncUserState reads it.
 */
package flipboard.sstream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import flipboard.app.FlipboardApplication;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.Observer;
import flipboard.util.FlipboardUtil;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SstreamBroadcastReceiver extends BroadcastReceiver {
    public static final Log log = Log.getLog("sstream");

    /**
     * Overwritten on every broadcast, and null when the broadcast has no token; syncUserState
     * reads it, possibly later from a callback, to decide whether first-launch state is cleared.
     */
    private String oauthToken = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String uid = intent.getStringExtra("uid");
        final String tuuid = intent.getStringExtra("tuuid");
        final String serviceName = intent.getStringExtra("logged_in_to_service");

        oauthToken = intent.getStringExtra("oauth_token");

        // Stays empty unless sync_categories is true and the category list extra is present; names
        // are lowercased so they compare against lowercased first-run section titles.
        final List<String> categories = new ArrayList<>();
        if (intent.getBooleanExtra("sync_categories", false)) {
            ArrayList<String> sectionFilter = intent.getStringArrayListExtra("news_stream_categories");
            if (sectionFilter != null) {
                for (String section : sectionFilter) {
                    categories.add(section.toLowerCase(Locale.US));
                }
            }
        }
        Log.log(Log.Level.DEBUG, "api broadcast received, uid: %s, tuuid %s, serviceName %s, oauthToken %s", uid, Log.maskString(6, tuuid), serviceName, Log.maskString(6, oauthToken));

        final User user = FlipboardManager.INSTANCE.getUser();
        // A token takes priority: when one is present, the uid and tuuid extras are not used.
        if (oauthToken != null){
            Log.log(Log.Level.DEBUG, "Converting token to userid, session id tuple ...");
            FlipboardManager.getFlapClient().new ConvertTokenRequest(user).request(oauthToken, new Flap.TypedResultObserver() {
                @Override
                public void notifySuccess(Object response) {
                    Map result = (Map) response;
                    Log.main.debug("ConvertToken success %s", result);
                    String userId = JavaUtil.getString(result, "userid");
                    String udid = JavaUtil.getString(result, "udid");
                    // This local tuuid shadows the extra of the same name, so syncUserState
                    // receives the server's value.
                    String tuuid = JavaUtil.getString(result, "tuuid");
                    Log.log(Log.Level.DEBUG, "ConvertToken success. Userid is %s", userId);
                    syncUserState(user, userId, udid, tuuid, serviceName, categories);
                }

                @Override
                public void notifyFailure(String errorMessage) {
                    Log.main.error("ConvertToken failure %s", errorMessage);
                    Log.log(Log.Level.ERROR, "ConvertToken failure %s", errorMessage);

                }
            });
        } else if (uid != null && tuuid != null) {
            Log.log(Log.Level.DEBUG, "Received userid without authtoken, session id tuple, now sync user ...");
            // Without a token the udid comes from the app, not from the broadcast.
            syncUserState(user, uid, FlipboardManager.getUdid(), tuuid, serviceName, categories);

        } else {
            Log.log(Log.Level.ERROR, "no user info found to sync user state");
        }
    }

    final void syncUserState(final User user, String userId, final String udid, final String tuuid, final String serviceName, final List<String> categories) {
        if (user.isLoggedIn()) {
            // A null userId counts as a mismatch, so the app rebroadcasts its own uid and tuuid
            // rather than adopting the incoming id.
            if (userId != null && user.uid.equals(userId)) {
                addAccountSection(user, serviceName, "sstream_default");
                Log.log(Log.Level.DEBUG, "Userid synced from api is the same as app userid. Add new service %s", serviceName);
            } else {
                Log.log(Log.Level.DEBUG, "Userid synced from api is %s, but app already has userid %s, fire SStream intent to sync app userid %s", Log.maskString(3, userId), user.uid, user.uid);
                FlipboardUtil.broadcastUserSync(user.uid, FlipboardManager.getTuuid(), null, false);
            }
            return;
        }

        Log.log(Log.Level.DEBUG, "App does not have userid yet. Setting it up ...");

        // Only the uid and tuuid path clears first-launch state; the token path leaves it in
        // place.
        if (oauthToken == null) {
            FlipboardManager.clearFirstLaunch();
        }
        int sectionsAdded = 0;
        // An id of "0" is handled like a missing id: there is no user switch or down sync, but the
        // category sections below are still added.
        if (userId != null && !userId.equals("0")) {
            FlipboardManager.INSTANCE.switchUser(user);
            // The tuuid and udid are stored in uid-prefs before setUid and the down sync; the
            // account section is added only on SYNC_SUCCEEDED, and any other message is ignored.
            FlipboardApplication.instance.getSharedPreferences("uid-prefs", Context.MODE_PRIVATE).edit().putString("tuuid", tuuid).putString("udid", udid).apply();
            FlipboardManager.setTuuidFromSource("Sstream", tuuid);
            FlipboardManager.setUdidFromSource("Sstream", udid);
            user.setUid(userId);

            user.syncWithObserver(new Observer() {
                @Override
                public void onEvent(Object notUsed1, Object message, Object notUsed2) {
                    User.Message m = (User.Message) message;
                    if (m == User.Message.SYNC_SUCCEEDED) {
                        Log.log(Log.Level.DEBUG, "App down sync succeeded");
                        addAccountSection(user, serviceName, "sstream_default");
                    }
                }
            });
            log.debug("SstreamBroadcastReceiver: Down sync");
        }

        // The loop runs over config sections, so repeated category names add a section only once.
        // For example, three or more matches return right after adding them, while a single match
        // calls addFirstRunSections with a count of 1.
        if (categories != null && categories.size() > 0) {
            ConfigFirstLaunch firstLaunch = FlipboardManager.loadFirstLaunchConfig();
            if (firstLaunch != null) {
                if (!categories.isEmpty()) {
                    for (FirstRunSection section : firstLaunch.SectionsToChooseFrom) {
                        if (categories.contains(section.title.toLowerCase())) {
                            Section storySection = new Section(section, section.title);
                            user.addSection(storySection, true, true, "sstream_default");
                            storySection.stale = true;
                            sectionsAdded++;
                        }
                    }
                    if (sectionsAdded >= 3) return;
                }

                user.addFirstRunSections(firstLaunch, sectionsAdded, "sstream_default");
            }
        }
    }

    /**
     * User info is refreshed first so that the account for serviceName can be looked up; if the
     * refresh fails or no account exists, nothing is added. Here context is a string tag passed to
     * addSectionReplacing, not an Android Context.
     */
    final void addAccountSection(final User user, final String serviceName, final String context) {
        // Take the new service and add that new section.
        if (serviceName != null) {
            user.refreshUserInfo(new Flap.TypedResultObserver() {
                @Override
                public void notifyFailure(String errorMessage) {
                }

                @Override
                public void notifySuccess(Object result) {
                    Account account = user.getAccountForService(serviceName);
                    if (account != null) {
                        Section section = new Section(account.userService);
                        section.stale = true;
                        user.addSectionReplacing(section, context);
                    }
                }
            });
        }
    }
}
