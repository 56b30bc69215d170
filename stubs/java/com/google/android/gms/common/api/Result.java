// Stand-in for com.google.android.gms:play-services-base (no registry here serves it).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
