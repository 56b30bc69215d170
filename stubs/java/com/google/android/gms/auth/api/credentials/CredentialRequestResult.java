// Stand-in for com.google.android.gms:play-services-auth (no registry here serves it).
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Result;

public interface CredentialRequestResult extends Result {
    Credential getCredential();
}
