/*
 * Receives the result of one adapter's next-page request and moves the work to the main thread,
 * where the adapter's items may change. Success goes to SubsectionActivityPageLoaded, with the
 * result cast to SectionListResult. Errors go to SubsectionActivityPageFailed, which uses the
 * stored page key to re-arm paging.
 */
package flipboard.activities;

import flipboard.model.SectionListResult;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;

class SubsectionActivityPageObserver implements Flap.SectionListObserver {
    final String pageKey;
    final SubsectionActivity.ListItemAdapter adapter;

    SubsectionActivityPageObserver(SubsectionActivity.ListItemAdapter adapter, String pageKey) {
        this.adapter = adapter;
        this.pageKey = pageKey;
    }

    @Override
    public final void onSuccess(Object serviceResult) {
        FlipboardManager.runOnMainThread(new SubsectionActivityPageLoaded(this, (SectionListResult) serviceResult));
    }

    @Override
    public final void onError(String message) {
        FlipboardManager flipboardManager = FlipboardManager.INSTANCE;
        FlipboardManager.runOnMainThread(new SubsectionActivityPageFailed(this));
    }
}
