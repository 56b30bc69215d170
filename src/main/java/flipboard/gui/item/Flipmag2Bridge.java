/*
 * Connects a WebView to the Flipmag 2 page script. Construction registers a result receiver under
 * the JavaScript name Flipmag2 and defines a helper function that sends any value back to it as
 * JSON tagged with a receiver id. setFlipmagGlobals then pushes the serialized globals object into
 * window.FLIPMAG_GLOBALS. Both steps go through evaluateJavascript, which picks the API available
 * on the device.
 */
package flipboard.gui.item;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.flipboard.goldengate.Callback;
import com.flipboard.goldengate.JavaScriptBridge;
import com.flipboard.goldengate.JsonSerializer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class Flipmag2Bridge extends JavaScriptBridge implements Flipmag2DetailView.Flipmag2 {
	private ResultBridge resultBridge;
	private AtomicLong receiverIds;

	public Flipmag2Bridge(WebView webView) {
		super(webView);
		init();
	}

	public Flipmag2Bridge(WebView webView, JsonSerializer jsonSerializer) {
		super(webView, jsonSerializer);
		init();
	}

	private void init() {
		resultBridge = new ResultBridge();
		receiverIds = new AtomicLong();
		webView.addJavascriptInterface(resultBridge, "Flipmag2");
		// The helper wraps a value twice: the result is stringified inside an outer JSON object,
		// so onResult receives result as a string.
		evaluateJavascript(
				"function GoldenGate$$CreateCallback(receiver) {" +
				"    return function(result) {" +
				"        Flipmag2.onResult(JSON.stringify({receiver: receiver, result: JSON.stringify(result)}))" +
				"    }" +
				"}");
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void evaluateJavascript(String javascript) {
		// Before KitKat there is no evaluateJavascript, so the script runs through a javascript:
		// URL instead; no result is read back either way.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.evaluateJavascript(javascript, null);
		} else {
			webView.loadUrl("javascript:" + javascript);
		}
	}

	@Override
	public final void setFlipmagGlobals(FlipmagGlobals flipmagGlobals) {
		StringBuilder sb = new StringBuilder();
		sb.append("window.FLIPMAG_GLOBALS = ");
		// The globals are serialized with the bridge's JSON serializer and spliced in as an
		// assignment statement.
		sb.append(toJson(flipmagGlobals)).append(";");
		evaluateJavascript(sb.toString());
	}

	public static final class ResultBridge {
		Map<Long, WeakReference<Callback<String>>> callbacks = new HashMap<>();

		@JavascriptInterface
		public final void onResult(String json) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				// receiver selects the callback, and result is the inner JSON text produced by the
				// helper.
				long receiver = jsonObject.getLong("receiver");
				String result = jsonObject.get("result").toString();
				Callback<String> callback = callbacks.get(receiver).get();
				if (callback != null) {
					callback.onResult(result);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
