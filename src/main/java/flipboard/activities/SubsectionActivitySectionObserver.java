/*
 * Receives the result of a section-list request started by fetchSection. It holds the activity,
 * the adapter being filled and that list's empty view. Both callbacks post to the main thread:
 * success to SubsectionActivitySectionLoaded, with the result cast to SectionListResult, and
 * failure to SubsectionActivitySectionFailed, which closes the activity.
 */
package flipboard.activities;

import android.view.View;

import flipboard.model.SectionListResult;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;

class SubsectionActivitySectionObserver implements Flap.SectionListObserver {
    final SubsectionActivity activity;
    final View emptyView;
    final SubsectionActivity.ListItemAdapter adapter;

    SubsectionActivitySectionObserver(SubsectionActivity activity, View view, SubsectionActivity.ListItemAdapter listItemAdapter) {
        this.activity = activity;
        this.emptyView = view;
        this.adapter = listItemAdapter;
    }

    @Override
    public final void onSuccess(Object serviceResult) {
        FlipboardManager.runOnMainThread(new SubsectionActivitySectionLoaded(this, (SectionListResult) serviceResult));
    }

    @Override
    public final void onError(String message) {
        FlipboardManager flipboardManager = this.activity.flipboardManager;
        FlipboardManager.runOnMainThread(new SubsectionActivitySectionFailed(this));
    }
}
