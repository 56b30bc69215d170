/*
 * On the main thread after a page request succeeds, appends the returned items and removes the
 * loading row, which also refreshes the list. It then stores the result's page key as the next
 * page to request.
 */
package flipboard.activities;

import flipboard.model.SectionListResult;

class SubsectionActivityPageLoaded implements Runnable {
    final SectionListResult result;
    final SubsectionActivityPageObserver observer;

    SubsectionActivityPageLoaded(SubsectionActivityPageObserver observer, SectionListResult sectionListResult) {
        this.observer = observer;
        this.result = sectionListResult;
    }

    @Override
    public void run() {
        if (this.result.getItems() != null) {
            this.observer.adapter.addItems(this.result.getItems());
            this.observer.adapter.removeLoadingItem();
        }
        this.observer.adapter.nextPageKey = this.result.pageKey;
    }
}
