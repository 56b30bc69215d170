/*
 * Sets up a WebView from app configuration and changes how pages are loaded and touched. The
 * constructor installs FLWebChromeClient, the JavaScript and DOM storage settings, an extended
 * user agent, each account's cookies, a text zoom and a download handler that opens downloads in
 * another app. loadUrl hands schemes outside internalSchemes to an external app when one can take
 * them. Both load methods re-post themselves to the main thread before loading. Vertical drags are
 * reported to an optional TouchListener, and window visibility pauses or resumes the view.
 */
package flipboard.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.model.UserService;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.util.FlipboardUtil;
import flipboard.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FLWebView extends WebView {
	public static final Log LOG = Log.getLog("FLWebView");
	/**
	 * Schemes that load inside this view; any other scheme, or a URL with no scheme, is first
	 * offered to other apps by loadUrl.
	 */
	public static final List<String> internalSchemes = JavaUtil.asList(new String[]{"javascript", "flipboard", "flipmag", "http", "https", "about", "mailto"});
	public static final List<String> externalSchemes = JavaUtil.asList(new String[]{"market", "intent", "android-app"});
	public static final List<String> httpSchemes = JavaUtil.asList(new String[]{"http", "https"});
	public static final List<String> flipboardHosts = JavaUtil.asList(new String[]{"flipboard.com", "flip.it"});

	public interface TouchListener {
		/**
		 * offsetYSinceTouchDown is the finger's raw vertical movement since ACTION_DOWN;
		 * offsetYSinceDrawEnd is the change in getScrollY() over the same span.
		 */
		void onScroll(final FLWebView view, final float offsetYSinceTouchDown, final float offsetYSinceDrawEnd);
	}

	private TouchListener touchListener;
	private float touchDownY;
	private float touchDownScrollY;

	private final FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
	/**
	 * The AttributeSet constructor never sets this, so views inflated from XML show no error
	 * toasts.
	 */
	private boolean showErrors;

	public FLWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		configure();
	}

	public FLWebView(Context context, boolean showErrors) {
		super(context);
		this.showErrors = showErrors;
		configure();
	}

	public FLWebView(Context context) {
		// Views created in code show error toasts by default.
		this(context, true);
	}

	// Configure the webView.
	private void configure() {
		setWebChromeClient(new FLWebChromeClient());

		WebSettings settings = getSettings();
		// JavaScript is turned on only when the remote config allows it, while DOM storage is
		// always enabled.
		if (FlipboardManager.INSTANCE.getConfigSetting().EnableWebViewJavascript) {
			settings.setJavaScriptEnabled(true);
		}
		settings.setDomStorageEnabled(true);
		settings.setUserAgentString(FLWebView.buildUserAgent(settings.getUserAgentString()));
		LOG.debug("init webview with user-agent: %s", settings.getUserAgentString());

		try {
			CookieSyncManager.createInstance(getContext());
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeExpiredCookie();
			// Each account's cookies are written under their own domain, and cookies with no
			// domain are skipped. A sync runs after each account that has a cookie list.
			for (Account account : flipboardManager.getUser().accounts.values()) {
				List<UserService.Cookie> cookies = account.userService.cookies;
				if (cookies != null) {
					for (UserService.Cookie cookie : cookies) {
						if (cookie.domain != null) {
							String cookieString = Format.format("%s=%s; domain=%s", cookie.name, cookie.value, cookie.domain);
							cookieManager.setCookie(cookie.domain, cookieString);
						}
					}
					// Ensure the cookie was written.
					CookieSyncManager.getInstance().sync();
				}
			}
		} catch (Exception e) {
			// Any exception during cookie setup is logged, optionally shown as a toast, and ends
			// the hosting activity, which requires the context to be a FlipboardActivity. The
			// return skips the text zoom and the download listener.
			Log.main.errorException(e);
			if (showErrors) {
				FLToast.showErrorToast((FlipboardActivity) getContext(), getContext().getResources().getString(R.string.flipboard_error));
			}
			((FlipboardActivity) getContext()).finish();
			return;
		}

		setTextScale(settings);

		setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent in = new Intent(Intent.ACTION_VIEW);
				in.setData(Uri.parse(url));
				getContext().startActivity(in);
			}
		});
	}

	/**
	 * Example: a pref of "120" and a multiplier of 90 give 120 * 90 / 100 = 108 percent zoom;
	 * integer division drops fractions, and a non-numeric pref throws NumberFormatException.
	 */
	protected void setTextScale(WebSettings settings) {
		settings.setTextZoom(
				Integer.parseInt(FlipboardManager.getSharedPrefs().getString("pref_font_size", "100"))
						* getResources().getInteger(R.integer.web_view_scale_multiplier) / 100);
	}

	@Override
	public void loadUrl(final String url) {
		// Check if we should use another app to handle this scheme
		Uri uri = Uri.parse(url);
		// When no app can handle the intent, the URL falls through and loads in this view.
		if (!internalSchemes.contains(uri.getScheme())) {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			if (AndroidUtil.canHandleIntent(getContext(), intent)) {
				getContext().startActivity(intent);
				return;
			}
		}

		// Schedule the invocation to occur later on the main thread.
		if (!FlipboardManager.isMainThread()) {
			// The re-posted call runs the scheme check again on the main thread before loading.
			FlipboardManager.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					loadUrl(url);
				}
			});
		} else {
			// Headers to pass along to the web server
			Map<String, String> headers = new ArrayMap<>();
			// X-Flipboard-App is "version-model-osVersion", and Accept-Language uses
			// Locale.toString(), e.g. "en_US".
			headers.put("X-Flipboard-App", Format.format("%s-%s-%s", FlipboardApplication.instance.getAppVersion(), FlipboardApplication.getDeviceModel(), FlipboardApplication.getOsVersion()));
			headers.put("Accept-Language", Locale.getDefault().toString());

			try {
				// The config gives a format string that takes the URL-encoded target as its
				// argument. A NullPointerException while building headers or loading is logged
				// instead of thrown.
				headers.put("Referer", Format.format(flipboardManager.getConfigSetting().getWebViewRefererString(), HttpUtil.urlEncode(url)));
				super.loadUrl(url, headers);
			} catch (NullPointerException e) {
				LOG.errorException(e);
				if (showErrors) {
					FLToast.showErrorToast((FlipboardActivity) getContext(), getContext().getResources().getString(R.string.flipboard_error));
				}
			}
		}
	}

	@Override
	public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl) {
		// Schedule the invocation to occur later on the main thread.
		if (!FlipboardManager.isMainThread()) {
			// Uses the same thread hop as loadUrl, so the super call always runs on the main
			// thread.
			FlipboardManager.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
				}
			});
		} else {
			try {
				super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
			} catch (NullPointerException e) {
				Log.main.errorException(e);
				if (showErrors) {
					FLToast.showErrorToast((FlipboardActivity) getContext(), getContext().getResources().getString(R.string.flipboard_error));
				}
			}
		}
	}

	@Override
	public void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// INVISIBLE triggers neither branch, so a view that is only hidden keeps running.
		if (visibility == View.GONE) {
			onPause();
			LOG.debug("visibility GONE, pausing FLWebView");
		} else if (visibility == View.VISIBLE) {
			onResume();
			LOG.debug("visibility VISIBILE, resuming FLWebView");
		}
	}

	@Override
	public void stopLoading() {
		FlipboardUtil.checkUIThread("FLWebView:stopLoading");
		super.stopLoading();
	}

	public void setTouchListener(TouchListener listener) {
		touchListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only events with action index 0 are tracked, so getAction() carries no pointer bits and
		// matches the plain action constants.
		if (event.getActionIndex() == 0) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDownY = event.getRawY();
				// The starting scroll offset lets ACTION_MOVE report how far the content scrolled
				// since the touch began.
				touchDownScrollY = getScrollY();
				break;

			case MotionEvent.ACTION_UP:
				touchDownY = 0F;
				touchDownScrollY = 0F;
				break;

			case MotionEvent.ACTION_MOVE:
				if (touchListener != null && touchDownY >= 0F) {
					touchListener.onScroll(this, event.getRawY() - touchDownY, getScrollY() - touchDownScrollY);
				}
				break;

			default:
				break;
			}
		}
		// A NullPointerException from WebView's own handling is logged, and the event is still
		// reported as consumed.
		try {
			return super.onTouchEvent(event);
		} catch (NullPointerException e) {
			Log.main.errorException(e);
		}
		return true;
	}

	public static String buildUserAgent(String oldUserAgent) {
		// e.g. "Mozilla/5.0 (Linux; Android 9)" gains " Flipboard/" plus the app version; ",
		// Android" is added only when "Android" appears nowhere.
		String newUserAgent = Format.format("%s Flipboard/%s", oldUserAgent, FlipboardApplication.instance.getAppVersion());
		if (!newUserAgent.contains("Android")) {
			newUserAgent += ", Android";
		}
		return newUserAgent;
	}
}
