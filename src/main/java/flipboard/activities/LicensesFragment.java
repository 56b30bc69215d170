/*
 * Shows the licenses page bundled in the app's assets in a WebView that is created anew on each
 * onCreateView call and returned as the fragment's whole view.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * View of licenses
 */
public class LicensesFragment extends FlipboardFragment {
    /**
     * The fragment takes no arguments and keeps no state.
     */
    public static LicensesFragment newInstance() {
        return new LicensesFragment();
    }

    @Override // android.support.v4.app.Fragment
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The WebView uses the hosting activity as its context.
        WebView webView = new WebView(getActivity());
        webView.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        webView.loadUrl("file:///android_asset/licenses.html");
        return webView;
    }
}
