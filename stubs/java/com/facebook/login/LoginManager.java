// Stand-in for com.facebook:facebook-android-sdk (no registry here serves it). Logging in starts the SDK's
// login screen (com.facebook.FacebookActivity) for a result; the registered callback then gets a LoginResult
// made from what the person typed there, or onCancel when they backed out.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    /** The request code of the login screen (CallbackManagerImpl.RequestCodeOffset.Login in the SDK). */
    public static final int REQUEST_CODE = 64206;

    private static final Set<String> PUBLISH_PERMISSIONS = new HashSet<>(Arrays.asList("ads_management", "create_event", "rsvp_event", "manage_pages", "publish_pages"));

    private static LoginManager instance;

    private AccessToken currentAccessToken;
    private Set<String> requestedPermissions = new HashSet<>();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    static boolean isPublishPermission(String permission) {
        return permission != null && (permission.startsWith("publish") || permission.startsWith("manage") || PUBLISH_PERMISSIONS.contains(permission));
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManager.Impl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManager.Impl) callbackManager).registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                return onLoginResult(resultCode, data, callback);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        checkPermissions(permissions, false);
        activity.startActivityForResult(loginIntent(activity, permissions), REQUEST_CODE);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        checkPermissions(permissions, false);
        fragment.startActivityForResult(loginIntent(fragment.getActivity(), permissions), REQUEST_CODE);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        checkPermissions(permissions, true);
        activity.startActivityForResult(loginIntent(activity, permissions), REQUEST_CODE);
    }

    public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
        checkPermissions(permissions, true);
        fragment.startActivityForResult(loginIntent(fragment.getActivity(), permissions), REQUEST_CODE);
    }

    public void logOut() {
        // Only this manager's field is cleared here. The real SDK's logOut also clears the global
        // current access token and profile.
        currentAccessToken = null;
    }

    private void checkPermissions(Collection<String> permissions, boolean publish) {
        if (permissions == null) {
            return;
        }
        for (String permission : permissions) {
            if (isPublishPermission(permission) != publish) {
                throw new FacebookException(String.format("Cannot pass a %s permission (%s) to a request for %s authorization",
                        publish ? "read" : "publish", permission, publish ? "publish" : "read"));
            }
        }
    }

    private Intent loginIntent(Activity activity, Collection<String> permissions) {
        requestedPermissions = permissions == null ? new HashSet<String>() : new HashSet<>(permissions);
        // This stub always opens FacebookActivity. By default the real SDK first tries the
        // installed Facebook app and falls back to a web dialog.
        return new Intent(activity, FacebookActivity.class)
                .putExtra(FacebookActivity.EXTRA_PERMISSIONS, TextUtils.join(",", requestedPermissions));
    }

    private boolean onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCancel();
            return true;
        }
        String error = data.getStringExtra(FacebookActivity.RESULT_ERROR);
        String token = data.getStringExtra(FacebookActivity.RESULT_ACCESS_TOKEN);
        if (error != null || token == null) {
            callback.onError(new FacebookException(error != null ? error : "No access token returned"));
            return true;
        }
        Set<String> granted = new HashSet<>();
        String scopes = data.getStringExtra(FacebookActivity.RESULT_GRANTED_SCOPES);
        if (!TextUtils.isEmpty(scopes)) {
            granted.addAll(Arrays.asList(scopes.split(",")));
        }
        Set<String> allGranted = new HashSet<>(granted);
        if (currentAccessToken != null) {
            allGranted.addAll(currentAccessToken.getPermissions());
        }
        Set<String> denied = new HashSet<>(requestedPermissions);
        denied.removeAll(granted);
        // The token is kept only in this manager's field. The real SDK also makes it the global
        // current access token.
        currentAccessToken = new AccessToken(token, data.getStringExtra(FacebookActivity.RESULT_USER_ID), allGranted, denied);
        callback.onSuccess(new LoginResult(currentAccessToken, granted, denied));
        return true;
    }
}
