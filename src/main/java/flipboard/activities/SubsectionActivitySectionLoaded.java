/*
 * Runs on the main thread once a section-list request succeeds. A missing or empty item list
 * leaves the list empty: the empty view's wait indicator is hidden and a status message is shown
 * in its place. Otherwise the items are handed to SubsectionActivitySectionItems, posted as a
 * further main-thread task that sets the page key and fills the adapter.
 */
package flipboard.activities;

import android.view.View;
import flipboard.app.R;
import flipboard.gui.FLTextIntf;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListResult;
import flipboard.service.FlipboardManager;

import java.util.List;

class SubsectionActivitySectionLoaded implements Runnable {
    final SectionListResult result;
    final SubsectionActivitySectionObserver observer;

    SubsectionActivitySectionLoaded(SubsectionActivitySectionObserver observer, SectionListResult sectionListResult) {
        this.observer = observer;
        this.result = sectionListResult;
    }

    @Override
    public void run() {
        List<ContentDrawerListItem> items = this.result.getItems();
        if (items == null || items.isEmpty()) {
            ((FLTextIntf) this.observer.emptyView.findViewById(R.id.partner_list_status_text)).setText(this.observer.activity.getString(R.string.empty_partner_pages));
            this.observer.emptyView.findViewById(R.id.partner_list_wait_indicator).setVisibility(View.GONE);
            return;
        }
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        FlipboardManager.runOnMainThread(new SubsectionActivitySectionItems(this, items));
    }
}
