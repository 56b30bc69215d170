// Stand-in for com.facebook.android:messenger (no registry here serves it). Sharing hands the content to the
// Messenger app (com.facebook.orca) with the platform protocol's extras, or to its Play store page when
// Messenger is not installed; replying reads the thread parameters that Messenger sent.
package com.facebook.messenger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessengerUtils {
    public static final String PACKAGE_NAME = "com.facebook.orca";
    public static final String EXTRA_PROTOCOL_VERSION = "com.facebook.orca.extra.PROTOCOL_VERSION";
    public static final String EXTRA_APP_ID = "com.facebook.orca.extra.APPLICATION_ID";
    public static final String EXTRA_REPLY_TOKEN_KEY = "com.facebook.orca.extra.REPLY_TOKEN";
    public static final String EXTRA_THREAD_TOKEN_KEY = "com.facebook.orca.extra.THREAD_TOKEN";
    public static final String EXTRA_METADATA = "com.facebook.orca.extra.METADATA";
    public static final String EXTRA_EXTERNAL_URI = "com.facebook.orca.extra.EXTERNAL_URI";
    public static final String EXTRA_PARTICIPANTS = "com.facebook.orca.extra.PARTICIPANTS";
    public static final int PROTOCOL_VERSION_20150314 = 20150314;
    public static final String PLATFORM_THREAD_CATEGORY = "com.facebook.orca.category.PLATFORM_THREAD_20150314";
    private static final int SHARE_TO_MESSENGER_REQUEST_CODE = 1;

    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setPackage(PACKAGE_NAME);
        intent.putExtra(Intent.EXTRA_STREAM, params.uri);
        intent.setType(params.mimeType);
        // Unlike the real library, this stub adds no EXTRA_APP_ID carrying the app's Facebook
        // application id.
        intent.putExtra(EXTRA_PROTOCOL_VERSION, PROTOCOL_VERSION_20150314);
        intent.putExtra(EXTRA_METADATA, params.metaData);
        intent.putExtra(EXTRA_EXTERNAL_URI, params.externalUri);
        // This stub finds a missing Messenger through ActivityNotFoundException, whereas the real
        // library checks whether Messenger is installed before it starts the intent.
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            openMessengerInPlayStore(activity);
        }
    }

    /**
     * Hands the content back to Messenger when Messenger opened the activity to pick it (the reply flow), and
     * finishes the activity; otherwise shares it to Messenger as a new message.
     */
    public static void finishShareToMessenger(Activity activity, ShareToMessengerParams params) {
        Intent original = activity.getIntent();
        if (original == null || !original.hasCategory(PLATFORM_THREAD_CATEGORY)) {
            shareToMessenger(activity, SHARE_TO_MESSENGER_REQUEST_CODE, params);
            return;
        }
        Intent result = new Intent();
        result.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        result.setDataAndType(params.uri, params.mimeType);
        result.putExtra(EXTRA_PROTOCOL_VERSION, PROTOCOL_VERSION_20150314);
        result.putExtra(EXTRA_THREAD_TOKEN_KEY, original.getStringExtra(EXTRA_THREAD_TOKEN_KEY));
        result.putExtra(EXTRA_METADATA, params.metaData);
        result.putExtra(EXTRA_EXTERNAL_URI, params.externalUri);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    public static void openMessengerInPlayStore(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE_NAME)));
        }
    }

    public static MessengerThreadParams getMessengerThreadParamsForIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        String threadToken = extras.getString(EXTRA_THREAD_TOKEN_KEY);
        String metadata = extras.getString(EXTRA_METADATA);
        String participants = extras.getString(EXTRA_PARTICIPANTS);
        List<String> participantList = TextUtils.isEmpty(participants)
                ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(participants.split(",")));
        return new MessengerThreadParams(threadToken, metadata, participantList);
    }
}
