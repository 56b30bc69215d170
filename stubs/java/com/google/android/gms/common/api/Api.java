// Stand-in for com.google.android.gms:play-services-base (no registry here serves it): names an API that a
// GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
