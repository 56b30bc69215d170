// Stand-in for com.flipboard:goldengate (Flipboard's own library; not fetched): receives a value that the
// page's JavaScript returned.
package com.flipboard.goldengate;

public interface Callback<T> {
    void onResult(T result);
}
