// Stand-in for com.facebook.android:messenger (no registry here serves it): what Messenger sent along when
// it opened the app to pick content for a thread.
package com.facebook.messenger;

import java.util.List;

public class MessengerThreadParams {
    public final String threadToken;
    public final String metadata;
    public final List<String> participants;

    public MessengerThreadParams(String threadToken, String metadata, List<String> participants) {
        this.threadToken = threadToken;
        this.metadata = metadata;
        this.participants = participants;
    }
}
