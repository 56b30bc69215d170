// Stand-in for com.facebook.android:account-kit-sdk (no registry here serves it).
package com.facebook.accountkit.ui;

public enum LoginType {
    EMAIL,
    PHONE
}
