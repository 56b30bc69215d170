/*
 * An abstract Flap.TypedResultObserver that, when a service needs the user to log in again, shows
 * login UI on the activity from getActivity. For "facebook" it adds a FacebookAuthenticateFragment
 * in place; other services start ServiceLoginActivity. The fragment keeps this observer as
 * reloginObserver, and onRelogin reports the request that needed the login as failed.
 */
package flipboard.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import flipboard.activities.FacebookAuthenticateFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;

import java.util.Map;

/**
 * Observer that invokes a service-specific re-login flow.
 */
public abstract class ServiceReloginObserver implements Flap.TypedResultObserver<Map<String, Object>> {
    public void onReloginRequired(final String service, final String errorMessage) {
        // The work is posted to the main thread, since fragment transactions and startActivity
        // belong on the UI thread; this method may be called from any thread.
        FlipboardManager.INSTANCE.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                FlipboardActivity activity = getActivity();
                // Only show the re-login screen on an available, active activity.
                if (activity == null || !activity.isActive) {
                    return;
                }

                Fragment reloginFragment = null;
                if ("facebook".equals(service)) {
                    Bundle extras = new Bundle();
                    // The arguments ask for a Facebook re-login with publish permissions; the
                    // error message goes both in the bundle and in the fragment's field.
                    extras.putSerializable("fragmentAction", FacebookAuthenticateFragment.FragmentAction.RELOGIN_TO_FACEBOOK_SERVICE);
                    extras.putSerializable("errorMessage", errorMessage);
                    extras.putBoolean("requestingPublishPermissions", true);
                    reloginFragment = new FacebookAuthenticateFragment();
                    reloginFragment.setArguments(extras);
                    FacebookAuthenticateFragment facebookFragment = (FacebookAuthenticateFragment) reloginFragment;
                    // Gives the fragment this observer so the login result can come back to it.
                    facebookFragment.reloginObserver = ServiceReloginObserver.this;
                    facebookFragment.errorMessage = errorMessage;
                }

                if (reloginFragment != null) {
                    android.support.v4.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    // The fragment is added over the activity's content view, with no back stack
                    // entry.
                    transaction.add(android.R.id.content, reloginFragment);
                    transaction.commit();
                } else {
                    // Every other service opens the login screen for that service name, marked as
                    // opened from a re-login.
                    Intent intent = new Intent(activity, ServiceLoginActivity.class);
                    intent.putExtra("service", service);
                    intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * The user logged in to the service again after {@link #onReloginRequired}: the request that asked for it had
     * failed with {@code errorMessage}, and is reported as failed so that it can be made again.
     */
    public void onRelogin(String errorMessage) {
        notifyFailure(errorMessage);
    }

    /**
     * A null result, or an inactive activity, makes onReloginRequired show nothing.
     */
    public abstract FlipboardActivity getActivity();
}
