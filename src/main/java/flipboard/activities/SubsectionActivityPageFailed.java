/*
 * On the main thread after a failed page request, drops the loading row and restores the requested
 * page key, so the next scroll to the end retries the same page.
 */
package flipboard.activities;

class SubsectionActivityPageFailed implements Runnable {
    final SubsectionActivityPageObserver observer;

    SubsectionActivityPageFailed(SubsectionActivityPageObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        this.observer.adapter.removeLoadingItem();
        this.observer.adapter.nextPageKey = this.observer.pageKey;
    }
}
