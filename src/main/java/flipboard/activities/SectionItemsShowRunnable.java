/*
 * Runs on the main thread after a section refresh ends. It hides the activity's loading indicator
 * and lists the section's items, read fresh from loadItems.
 */
package flipboard.activities;

import android.view.View;

class SectionItemsShowRunnable implements Runnable {
    final SectionItemsLoadedObserver observer;

    SectionItemsShowRunnable(SectionItemsLoadedObserver observer) {
        this.observer = observer;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.observer.activity.loadingIndicator.setVisibility(View.GONE);
        this.observer.activity.showFeedItems(this.observer.activity.section.loadItems(), this.observer.activity.section.getDisplayTitle());
    }
}
