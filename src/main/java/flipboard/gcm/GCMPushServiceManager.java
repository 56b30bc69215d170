/*
 * Keeps this device's push registration in step with the signed-in user. register sends a token to
 * the server and, on success, records the uid it was registered for; logout removes that record
 * and asks the server to drop the token. The token and the registered uid both live in the shared
 * preferences, so onUserChanged re-registers only when the new user's uid differs from the stored
 * one. register does nothing until onContextReady has returned true, so that call must come first.
 */
package flipboard.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.PushServiceManager;
import flipboard.service.User;
import flipboard.toolbox.rx.ObserverAdapter;

import java.util.UUID;

import rx.schedulers.Schedulers;

/**
 * Push notifications: registers this device's registration id with the Flipboard server for
 * the user, and unregisters it when the user signs out. Without the GCM SDK the registration id
 * is one generated for this install and kept in the preferences.
 */
public class GCMPushServiceManager extends PushServiceManager {
    private static final String KEY_REGISTRATION_ID = "gcm_registration_id";
    private static final String KEY_REGISTERED_UID = "gcm_registered_uid";
    private static final String KEY_OPENED_COUNT = "push_notifications_opened";

    private boolean ready;

    public GCMPushServiceManager(Context context) {
        super(context);
    }

    @Override
    public boolean onContextReady(Context context) {
        this.context = context;
        // The inherited enabled flag and the user's push preference (on when never set) must both
        // hold; register checks the result through this flag.
        ready = enabled && FlipboardManager.getSharedPrefs().getBoolean("pref_key_push_enabled", true);
        return ready;
    }

    @Override
    public void onPushStart() {
        register(FlipboardManager.INSTANCE.getUser());
    }

    @Override
    public void onUserChanged(User user) {
        SharedPreferences prefs = FlipboardManager.getSharedPrefs();
        // When no uid is stored, equals against null is false, so a first sign-in registers;
        // signing in as the same user again is skipped.
        if (user != null && !user.uid.equals(prefs.getString(KEY_REGISTERED_UID, null))) {
            register(user);
        }
    }

    @Override
    public void onUserLogout(User previousUser) {
        final SharedPreferences prefs = FlipboardManager.getSharedPrefs();
        String token = prefs.getString(KEY_REGISTRATION_ID, null);
        // Without a token or a recorded uid nothing was registered, so there is nothing to drop on
        // the server.
        if (token == null || prefs.getString(KEY_REGISTERED_UID, null) == null) {
            return;
        }
        log.info("unregistering push for %s", previousUser != null ? previousUser.uid : null);
        // The uid is removed before the server call and whatever its outcome, so a later
        // onUserChanged registers again even if unregistering failed.
        prefs.edit().remove(KEY_REGISTERED_UID).apply();
        FlapClient.getClient().unregisterNotificationToken(token)
                .subscribeOn(Schedulers.io())
                .subscribe(new ObserverAdapter<Object>());
    }

    @Override
    public void onNotificationOpened() {
        SharedPreferences prefs = FlipboardManager.getSharedPrefs();
        prefs.edit().putInt(KEY_OPENED_COUNT, prefs.getInt(KEY_OPENED_COUNT, 0) + 1).apply();
        log.info("push notification opened");
    }

    private void register(final User user) {
        if (!ready || !isUserEligible(user) || !user.hasValidUid()) {
            return;
        }
        final SharedPreferences prefs = FlipboardManager.getSharedPrefs();
        String token = prefs.getString(KEY_REGISTRATION_ID, null);
        // The token is created once per install and then reused, so every registration and the
        // unregister at logout send the same value.
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_REGISTRATION_ID, token).apply();
        }
        log.info("registering push for %s", user.uid);
        FlapClient.getClient().registerNotificationToken(token)
                .subscribeOn(Schedulers.io())
                .subscribe(new ObserverAdapter<Object>() {
                    @Override
                    public void onNext(Object result) {
                        // The uid is stored only on success; after a failure the stored uid still
                        // differs, so the next onUserChanged tries again.
                        prefs.edit().putString(KEY_REGISTERED_UID, user.uid).apply();
                    }

                    @Override
                    public void onError(Throwable e) {
                        log.warn("push registration failed: %s", e.getMessage());
                    }
                });
    }
}
