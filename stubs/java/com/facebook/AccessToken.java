// Stand-in for com.facebook:facebook-android-sdk (no registry here serves it): a Facebook access token.
package com.facebook;

import java.util.Collections;
import java.util.Set;

public final class AccessToken {
    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;

    public AccessToken(String token, String userId, Set<String> permissions, Set<String> declinedPermissions) {
        this.token = token;
        this.userId = userId;
        // The caller's sets are wrapped, not copied, and null throws here. The Facebook SDK
        // instead copies them and treats null as empty.
        this.permissions = Collections.unmodifiableSet(permissions);
        this.declinedPermissions = Collections.unmodifiableSet(declinedPermissions);
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }
}
