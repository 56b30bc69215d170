// Stand-in for com.facebook:facebook-android-sdk (no registry here serves it): wraps a support fragment
// so that the SDK can start activities from it.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class FragmentWrapper {
    private final Fragment supportFragment;

    public FragmentWrapper(Fragment fragment) {
        this.supportFragment = fragment;
    }

    public Fragment getSupportFragment() {
        return supportFragment;
    }

    public Activity getActivity() {
        return supportFragment.getActivity();
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        supportFragment.startActivityForResult(intent, requestCode);
    }
}
