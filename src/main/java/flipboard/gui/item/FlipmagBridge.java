/*
 * Connects a WebView to the Flipmag page script in both directions. Calls from Java, such as audio
 * events, page flips and visibility, become calls to global FL-prefixed JavaScript functions with
 * JSON-encoded arguments. Queries for the page HTML or scroll size take a fresh receiver id,
 * register a callback under it in ResultBridge, and run a script that calls Flipmag.onResult with
 * that id. onResult looks up the callback and passes on the result, which the wrapper decodes to
 * the requested type.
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

public final class FlipmagBridge extends JavaScriptBridge implements FlipmagDetailView.Flipmag {
	private ResultBridge resultBridge;
	private AtomicLong receiverIds;

	public FlipmagBridge(WebView webView) {
		super(webView);
		init();
	}

	public FlipmagBridge(WebView webView, JsonSerializer jsonSerializer) {
		super(webView, jsonSerializer);
		init();
	}

	private void init() {
		resultBridge = new ResultBridge();
		// The counter starts at 0 and incrementAndGet hands out 1, 2, 3 and so on, so each query
		// on this bridge gets a distinct key.
		receiverIds = new AtomicLong();
		// Page scripts reach ResultBridge.onResult through the global name Flipmag, which the
		// query scripts below also call directly.
		webView.addJavascriptInterface(resultBridge, "Flipmag");
		evaluateJavascript(
				"function GoldenGate$$CreateCallback(receiver) {" +
				"    return function(result) {" +
				"        Flipmag.onResult(JSON.stringify({receiver: receiver, result: JSON.stringify(result)}))" +
				"    }" +
				"}");
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void evaluateJavascript(String javascript) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.evaluateJavascript(javascript, null);
		} else {
			webView.loadUrl("javascript:" + javascript);
		}
	}

	@Override
	public final void audioPlaybackDidFinish() {
		Map<String, Class<?>> parameterTypes = new HashMap<>();

		evaluateJavascript("FLAudioPlaybackDidFinish();");
	}

	@Override
	public final void audioBufferingDidStart(String bookmarkJson) {
		Map<String, Class<?>> parameterTypes = new HashMap<>();

		StringBuilder sb = new StringBuilder();
		sb.append("FLAudioBufferingDidStart(");
		// The bookmark is encoded with toJson before being spliced into the call, so its text is
		// not inserted raw.
		sb.append(toJson(bookmarkJson)).append(");");
		evaluateJavascript(sb.toString());
	}

	@Override
	public final void audioPlaybackDidStart(String bookmarkJson) {
		Map<String, Class<?>> parameterTypes = new HashMap<>();

		StringBuilder sb = new StringBuilder();
		sb.append("FLAudioPlaybackDidStart(");
		sb.append(toJson(bookmarkJson)).append(");");
		evaluateJavascript(sb.toString());
	}

	@Override
	public final void audioPlaybackDidPause(String bookmarkJson) {
		Map<String, Class<?>> parameterTypes = new HashMap<>();

		StringBuilder sb = new StringBuilder();
		sb.append("FLAudioPlaybackDidPause(");
		sb.append(toJson(bookmarkJson)).append(");");
		evaluateJavascript(sb.toString());
	}

	@Override
	public final void audioPlaybackDidFinish(String bookmarkJson) {
		Map<String, Class<?>> parameterTypes = new HashMap<>();

		StringBuilder sb = new StringBuilder();
		sb.append("FLAudioPlaybackDidFinish(");
		sb.append(toJson(bookmarkJson)).append(");");
		evaluateJavascript(sb.toString());
	}

	@Override
	public final void didFlipToPageAtIndex(int pageNumber) {
		Map<String, Class<?>> parameterTypes = new HashMap<>();

		StringBuilder sb = new StringBuilder();
		sb.append("FLDidFlipToPageAtIndex(");
		// For example, page 3 produces FLDidFlipToPageAtIndex(3);.
		sb.append(toJson(pageNumber)).append(");");
		evaluateJavascript(sb.toString());
	}

	@Override
	public final void articleViewBecameVisible() {
		Map<String, Class<?>> parameterTypes = new HashMap<>();

		evaluateJavascript("FLArticleViewBecameVisible();");
	}

	@Override
	public final void incrementPageCount() {
		Map<String, Class<?>> parameterTypes = new HashMap<>();

		evaluateJavascript("FLIncrementPageCount();");
	}

	@Override
	public final void getHtml(final Callback<String> callback) {
		// The callback is registered before the script runs, so it is in place when the page
		// answers.
		long receiver = receiverIds.incrementAndGet();
		resultBridge.registerCallback(receiver, new Callback<String>() {
			@Override
			public final void onResult(String result) {
				// result is the inner JSON text, and fromJson decodes it back to a plain String.
				callback.onResult(fromJson(result, String.class));
			}
		});
		// The script reads the innerHTML of the first html element and reports it under this
		// receiver id.
		evaluateJavascript(
				"Flipmag.onResult(JSON.stringify({receiver:" + receiver + ", result:JSON.stringify(document.getElementsByTagName('html')[0].innerHTML)}));");
	}

	@Override
	public final void getScrollHeight(final Callback<Integer> callback) {
		long receiver = receiverIds.incrementAndGet();
		resultBridge.registerCallback(receiver, new Callback<String>() {
			@Override
			public final void onResult(String result) {
				// scrollHeight is a number, so result text such as 1840 decodes to the Integer
				// 1840.
				callback.onResult(fromJson(result, Integer.class));
			}
		});
		evaluateJavascript(
				"Flipmag.onResult(JSON.stringify({receiver:" + receiver + ", result:JSON.stringify(document.body.scrollHeight)}));");
	}

	@Override
	public final void getScrollWidth(final Callback<Integer> callback) {
		long receiver = receiverIds.incrementAndGet();
		resultBridge.registerCallback(receiver, new Callback<String>() {
			@Override
			public final void onResult(String result) {
				callback.onResult(fromJson(result, Integer.class));
			}
		});
		evaluateJavascript(
				"Flipmag.onResult(JSON.stringify({receiver:" + receiver + ", result:JSON.stringify(document.body.scrollWidth)}));");
	}

	public static final class ResultBridge {
		Map<Long, WeakReference<Callback<String>>> callbacks = new HashMap<>();
		/**
		 * pending holds a strong reference to each registered callback; the anonymous wrappers are
		 * otherwise held only weakly, so without it they could be collected before the page
		 * answers.
		 */
		private final Map<Long, Callback<String>> pending = new HashMap<>();

		/**
		 * Registering an id that already exists replaces its entry in both maps.
		 */
		final void registerCallback(long receiver, Callback<String> callback) {
			pending.put(receiver, callback);
			callbacks.put(receiver, new WeakReference<>(callback));
		}

		@JavascriptInterface
		public final void onResult(String json) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				long receiver = jsonObject.getLong("receiver");
				String result = jsonObject.get("result").toString();
				Callback<String> callback = callbacks.get(receiver).get();
				// Dropping the strong reference after the answer leaves only the weak one, so the
				// wrapper can then be collected.
				pending.remove(receiver);
				if (callback != null) {
					callback.onResult(result);
				}
			} catch (JSONException e) {
				// Malformed JSON or a missing key is only logged, and no callback is called.
				e.printStackTrace();
			}
		}
	}
}
