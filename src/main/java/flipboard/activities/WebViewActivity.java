/*
 * Lets the user browse to a page and post its URL with a caption to the magazine named by the
 * remoteId intent extra. Text typed in the URL field is loaded when Enter is pressed, either as an
 * address or as a web search. Loading shows the caption area with a fade-in and enables the post
 * button. onPostClick sends whatever URL the web view currently shows, together with the caption
 * text.
 */
package flipboard.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.FLWebChromeClient;
import flipboard.gui.FLWebView;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.FlipboardUtil;
import flipboard.util.FLWebViewClient;
import flipboard.util.Load;

import java.util.regex.Matcher;

import okhttp3.HttpUrl;

public class WebViewActivity extends FlipboardActivity {
    FLEditText urlText;
    FLToolbar toolbar;
    FLWebView webView;
    ProgressBar webProgressBar;
    FLTextView postButton;
    LinearLayout captionLayout;
    FLEditText captionText;
    ImageView avatar;
    TriangleView triangle;
    Magazine magazine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);
        ButterKnife.bind(this);
        setToolbar(toolbar);

        Intent intent = getIntent();
        String remoteId = intent.getStringExtra("remoteId");
        // The magazine is looked up once here and used by onPostClick for every post.
        magazine = FlipboardManager.instance.getUser().getMagazine(remoteId);


        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSupportMultipleWindows(true);
        webView.setWebChromeClient(new FLWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (webProgressBar.getVisibility() != View.VISIBLE) {
                    webProgressBar.setVisibility(View.VISIBLE);
                }
                // WebView reports progress from 0 to 100; it is multiplied by 100 before being
                // set, so 42 becomes 4200.
                webProgressBar.setProgress(newProgress * 100);
            }
        });
        webView.setWebViewClient(new FLWebViewClient(this, null) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webProgressBar.setVisibility(View.INVISIBLE);
                // The caption is only faded in if it is not already shown, so later page loads do
                // not replay the animation.
                if (captionLayout.getVisibility() != View.VISIBLE) {
                    showCaption();
                }
                // Shows the web view's current URL, which can differ from what was typed.
                urlText.setText(webView.getUrl());
            }
        });

        urlText.setHintTextColor(Color.BLACK);

        triangle.setColor(ContextCompat.getColor(this, R.color.gray_triangle));
        Account account = FlipboardManager.instance.getUser().getAccount("flipboard");
        // Without a flipboard account the avatar is left as the layout defines it, with no
        // placeholder.
        if (account != null) {
            Load.with(this)
                    .request()
                    .load(account.userService.getProfileImage())
                    .placeholder(R.drawable.avatar_default)
                    .into(avatar);
        }
        urlText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the Enter key is handled; an empty field still consumes it without loading
                // anything.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String guessedUrl = urlText.getText().toString();
                    if (guessedUrl.length() == 0) {
                        return true;
                    }
                    Matcher matcher = Patterns.WEB_URL.matcher(guessedUrl);
                    // The text is loaded as an address only when the first WEB_URL match covers
                    // all of it. Anything else, such as several words, becomes a Google search
                    // with the text as the q parameter.
                    if (!matcher.find() || !matcher.group().equals(guessedUrl)) {
                        HttpUrl.Builder builder = new HttpUrl.Builder().scheme("https").host("www.google.com");
                        builder.addPathSegment("search");
                        builder.addQueryParameter("q", guessedUrl);
                        guessedUrl = builder.build().toString();
                    } else if (!guessedUrl.contains("://")) {
                        guessedUrl = "http://" + guessedUrl;
                    }
                    webView.setVisibility(View.VISIBLE);
                    webView.loadUrl(guessedUrl);
                    webProgressBar.setVisibility(View.VISIBLE);
                    urlText.setText(guessedUrl);

                    showCaption();
                    // Posting is enabled only once something has been loaded, and the button gets
                    // its active background and white text.
                    postButton.setEnabled(true);
                    postButton.setBackgroundResource(R.drawable.post_button_background);
                    postButton.setTextColor(ContextCompat.getColor(WebViewActivity.this, R.color.white));

                    AndroidUtil.hideKeyboard(WebViewActivity.this);
                    return true;
                }
                return false;
            }
        });
    }

    public void onPostClick(View view) {
        String caption = captionText.getText().toString();
        // Posts the web view's current URL, not the text in the field.
        FlipboardUtil.postToMagazine(this, magazine, webView.getUrl(), caption);
    }

    final void showCaption() {
        // Starting from alpha 0 keeps the layout from appearing at full opacity before the fade
        // begins; it then fades in over 300 ms after a 100 ms delay.
        captionLayout.setAlpha(0f);
        captionLayout.setVisibility(View.VISIBLE);
        ViewCompat.animate(captionLayout).alpha(1f).setStartDelay(100L).setDuration(300L).setInterpolator(
                new DecelerateInterpolator()).withLayer().start();
    }

    @Override
    public final String getPageName() {
        return "flip_compose_web_view";
    }
}
