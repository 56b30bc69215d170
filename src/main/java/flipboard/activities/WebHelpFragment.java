/*
 * Shows a help page in a web view inside a fragment. newInstance stores the URL in the arguments,
 * and onCreateView loads it, showing the toolbar's loading indicator until the page finishes.
 * After the views are bound, onActivityCreated hands the fragment's toolbar to the activity. A
 * menu item with id 1 opens a help chat through HelpshiftHelper.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.util.FLWebViewClient;
import flipboard.util.HelpshiftHelper;

public class WebHelpFragment extends FlipboardFragment {

    FLToolbar toolbar;
    FLWebView webView;

    public static WebHelpFragment newInstance(String url) {
        WebHelpFragment fragment = new WebHelpFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_help_url", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.web_help, container, false);
        ButterKnife.bind(this, v);
        setupToolbar();
        // The indicator is made visible right after loadUrl below and hidden again by
        // onPageFinished.
        final ProgressBar loadingIndicator = toolbar.getLoadingIndicator();
        webView.setWebViewClient(new FLWebViewClient(getActivity(), null) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The page is laid out again after it loads, before the loading indicator is
                // hidden.
                view.requestLayout();
                loadingIndicator.setVisibility(View.GONE);
            }
        });
        String helpUrl = getArguments().getString("extra_help_url");
        webView.loadUrl(helpUrl);
        loadingIndicator.setVisibility(View.VISIBLE);
        return v;
    }

    /**
     * The fragment's toolbar carries its menu (the help item, see {@link #onCreateOptionsMenu}); the activity takes
     * the toolbar as its own once it is created.
     */
    private void setupToolbar() {
        setHasOptionsMenu(true);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FlipboardActivity activity = getFlipboardActivity();
        // Runs after onCreateView, so the toolbar bound there is already set when the activity
        // takes it.
        activity.setToolbar(toolbar);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem helpMenuItem = menu.add(Menu.NONE, 1, 0, R.string.settings_help);
        helpMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Item 1 is the id given in onCreateOptionsMenu; every item, including 1, still goes on to
        // the superclass.
        switch (item.getItemId()) {
            case 1:
                // Help
                HelpshiftHelper.openChat(getActivity(), "help");
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
