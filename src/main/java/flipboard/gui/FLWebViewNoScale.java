/*
 * Works as FLWebView except that setTextScale does nothing, so the text zoom from WebView's own
 * settings stays.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;

public class FLWebViewNoScale extends FLWebView {
	public FLWebViewNoScale(Context context) {
		super(context);
	}

	public FLWebViewNoScale(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void setTextScale(WebSettings settings) {
		// dont scale text
	}
}
