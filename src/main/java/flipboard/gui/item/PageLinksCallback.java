/*
 * Receives page HTML from the Flipmag bridge and collects each distinct double-quoted URL that
 * directly follows an opening a-tag href into the detail view's pendingSourceUrls, creating the
 * list on first use. It then asks the view to fetch them.
 */
package flipboard.gui.item;

import com.flipboard.goldengate.Callback;

import java.util.ArrayList;

class PageLinksCallback implements Callback {
    final FlipmagDetailView detailView;

    PageLinksCallback(FlipmagDetailView view) {
        this.detailView = view;
    }

    @Override
    public final void onResult(Object result) {
        String html = (String) result;
        int fromIndex = 0;

        // Collect every link target found in the page HTML
        while ((fromIndex = html.indexOf("<a href=\"", fromIndex)) >= 0) {
            // Skips the 9 characters of the matched prefix, so fromIndex points at the URL's first
            // character and the next search starts after this match.
            fromIndex += 9;
            FlipmagDetailView view = this.detailView;
            int endIndex = html.indexOf("\"", fromIndex);
            String url = html.substring(fromIndex, endIndex);
            if (view.pendingSourceUrls == null) {
                view.pendingSourceUrls = new ArrayList<>();
            }

            // The contains check keeps each URL once, in first-seen order.
            if (!view.pendingSourceUrls.contains(url)) {
                view.pendingSourceUrls.add(url);
            }
        }

        // This runs even when no link was found, in which case pendingSourceUrls may still be
        // null.
        this.detailView.fetchSourceMagazineUrls();
    }
}
