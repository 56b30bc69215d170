// Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar; no registry here serves it):
// why the player could not be initialized.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

public enum YouTubeInitializationResult {
    SUCCESS,
    INTERNAL_ERROR,
    UNKNOWN_ERROR,
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED,
    SERVICE_DISABLED,
    SERVICE_INVALID,
    ERROR_CONNECTING_TO_SERVICE,
    CLIENT_LIBRARY_UPDATE_REQUIRED,
    NETWORK_ERROR,
    DEVELOPER_KEY_INVALID,
    INVALID_APPLICATION_SIGNATURE;

    /** Whether the user can fix it by installing, updating or enabling the YouTube app. */
    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING || this == SERVICE_VERSION_UPDATE_REQUIRED || this == SERVICE_DISABLED;
    }

    /** A dialog that sends the user to the Play store page of the YouTube app. */
    public Dialog getErrorDialog(final Activity activity, final int requestCode) {
        // Gives the same Play store dialog whatever the result, where the library's dialog depends
        // on the error.
        return new AlertDialog.Builder(activity)
                .setMessage("This video needs the YouTube app.")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.startActivityForResult(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + YouTubeApiServiceUtil.YOUTUBE_PACKAGE)), requestCode))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
