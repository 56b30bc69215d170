// Stand-in for com.facebook.android:messenger (no registry here serves it): what is shared to Messenger.
package com.facebook.messenger;

import android.net.Uri;

public class ShareToMessengerParams {
    public final Uri uri;
    public final String mimeType;
    public final String metaData;
    public final Uri externalUri;

    /**
     * Unlike the SDK, this accepts null or unsupported uris and mime types.
     */
    ShareToMessengerParams(ShareToMessengerParamsBuilder builder) {
        this.uri = builder.getUri();
        this.mimeType = builder.getMimeType();
        this.metaData = builder.getMetaData();
        this.externalUri = builder.getExternalUri();
    }

    public static ShareToMessengerParamsBuilder newBuilder(Uri uri, String mimeType) {
        return new ShareToMessengerParamsBuilder(uri, mimeType);
    }
}
