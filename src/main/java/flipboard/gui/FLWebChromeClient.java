/*
 * Sends a WebView's new-window requests to an external ACTION_VIEW activity, and only lets pages
 * on flipboard.com hosts show JavaScript dialogs. A window request opens the tapped link's URL
 * directly. When there is no link URL, a second WebView is handed back through the message, and it
 * forwards the first page it starts loading. Alert, confirm and prompt go to the default
 * WebChromeClient handling when the host matches. Otherwise the dialog is cancelled and a block
 * usage event is submitted with the query string cut off.
 */
package flipboard.gui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flipboard.toolbox.usage.UsageEvent;

/**
 * A web chrome client that blocks JavaScript dialogs from pages outside flipboard.com hosts
 */
public class FLWebChromeClient extends WebChromeClient {
	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		boolean handled = false;
		// The hit test describes the link under the user's last touch; a null result leaves
		// handled false, so no window is opened.
		WebView.HitTestResult result = view.getHitTestResult();
		if (result != null) {
			String url = result.getExtra();
			if (url != null) {
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				handled = true;
			} else {
				// With no link URL known, the page's target only arrives when the new WebView
				// starts loading it, so onPageStarted passes that URL to an external app.
				final WebView newWebView = new WebView(view.getContext());
				newWebView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);

						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				});

				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				// The transport must be sent back to its target before the WebView starts loading
				// into newWebView.
				resultMsg.sendToTarget();
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		super.onShowCustomView(view, callback);
		// Reporting the custom view as hidden right after super ends the full-screen request at
		// once.
		callback.onCustomViewHidden();
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		boolean handled;
		if (isFlipboardUrl(url)) {
			handled = super.onJsAlert(view, url, message, result);
		} else {
			String displayStyle = "alert";
			trackBlockedUrl(url, displayStyle);
			// cancel() settles the dialog as dismissed without showing anything, and returning
			// true keeps the WebView from showing its own dialog.
			result.cancel();
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		boolean handled;
		if (isFlipboardUrl(url)) {
			handled = super.onJsConfirm(view, url, message, result);
		} else {
			String displayStyle = "confirm";
			trackBlockedUrl(url, displayStyle);
			result.cancel();
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		boolean handled;
		if (isFlipboardUrl(url)) {
			handled = super.onJsPrompt(view, url, message, defaultValue, result);
		} else {
			String displayStyle = "prompt";
			trackBlockedUrl(url, displayStyle);
			// For a prompt, cancel() makes the page's prompt() call return null.
			result.cancel();
			handled = true;
		}
		return handled;
	}

	private static void trackBlockedUrl(String url, String displayStyle) {
		String strippedUrl = null;
		if (url != null) {
			strippedUrl = url.split("\\?")[0];
		}

		UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.block, UsageEvent.EventCategory.alert);
		usageEvent.set(UsageEvent.CommonEventData.url, strippedUrl);
		usageEvent.set(UsageEvent.CommonEventData.display_style, displayStyle);
		usageEvent.submit();
	}

	private static boolean isFlipboardUrl(String urlString) {
		boolean isFlipboardUrl = false;
		if (urlString != null) {
			Uri uri = Uri.parse(urlString);
			String host = uri.getHost();
			if (host != null && host.endsWith("flipboard.com")) {
				isFlipboardUrl = true;
			}
		}
		return isFlipboardUrl;
	}
}
