/*
 * Detail page that shows a Flipmag 2 magazine in a web view under a toolbar. The constructor does
 * all the work: it inflates the layout, binds the views, builds the page URL from a stored base
 * URL plus the item's source-magazine query parameters, and loads it. It then installs a bridge
 * and hands the page the toolbar height. As a flippable child it reports zero pages and draws
 * itself whole.
 */
package flipboard.gui.item;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import flipboard.activities.DetailActivity;
import flipboard.app.R;
import flipboard.app.flipping.FlippableChild;
import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.util.FLWebViewClient;

import okhttp3.HttpUrl;

@SuppressLint("ViewConstructor")
public class Flipmag2DetailView extends FrameLayout implements FlippableChild {
    public interface Flipmag2 {
        void setFlipmagGlobals(FlipmagGlobals flipmagGlobals);
    }

	FLWebView webView;
	FLToolbar toolbar;

    public Flipmag2DetailView(DetailActivity activity, FeedItem item) {
        super(activity);
        // Inflation and binding must come before any use of webView and toolbar, which ButterKnife
        // fills in.
        activity.getLayoutInflater().inflate(R.layout.detail_flipmag2, this, true);
        ButterKnife.bind(this);
        FLWebViewClient webViewClient = new FLWebViewClient(activity, item);
        webView.setWebViewClient(webViewClient);
        // The base URL comes from the shared preference flipmag2_url, with a built-in fallback.
        String url = FlipboardManager.INSTANCE.getSharedPrefs().getString("flipmag2_url", "http://cdn.example/flipmag2");
        HttpUrl sourceUrl = HttpUrl.parse(item.getSourceMagazineURL());
        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
        // Carry the source URL's query parameters over to the magazine URL
        for (String name : sourceUrl.queryParameterNames()) {
            // addQueryParameter appends, so a name already in the base URL ends up twice, and for
            // a name repeated in the source only its first value is copied.
            builder.addQueryParameter(name, sourceUrl.queryParameter(name));
        }
        url = builder.build().toString();
        webView.loadUrl(url);
        Resources resources = getResources();
        // The bridge is created after loadUrl has started and is not kept in a field.
        Flipmag2Bridge flipmag2Bridge = new Flipmag2Bridge(webView);
        // Converts pixels to density-independent units for the page script, e.g. 168 px at density
        // 3.0 becomes 56; the cast truncates any fraction.
        int toolbarHeight = (int) (resources.getDimensionPixelSize(R.dimen.action_bar_height) / resources.getDisplayMetrics().density);
        flipmag2Bridge.setFlipmagGlobals(new FlipmagGlobals(toolbarHeight));
        DetailActivity.setupToolbar(toolbar, activity);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getPageCount() {
        return 0;
    }

    @Override
    public int getCurrentPage() {
        return 0;
    }

    @Override
    public void setCurrentPage(int index) {
        // Nothing to do.
    }

    @Override
    public void setNextViewIndex(int index) {
        // Nothing to do.
    }

    @Override
    public final void drawPage(Canvas canvas, int pageNumber) {
        // Every page number renders the same full view.
        draw(canvas);
    }
}
