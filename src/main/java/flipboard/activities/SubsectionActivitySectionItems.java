/*
 * Last main-thread step for a non-empty section list. It records the result's page key, so the
 * list can page further once its end scrolls into view, then appends the items and refreshes the
 * list.
 */
package flipboard.activities;

import flipboard.model.ContentDrawerListItem;

import java.util.List;

class SubsectionActivitySectionItems implements Runnable {
    final List<ContentDrawerListItem> items;
    final SubsectionActivitySectionLoaded loaded;

    SubsectionActivitySectionItems(SubsectionActivitySectionLoaded loaded, List<ContentDrawerListItem> items) {
        this.loaded = loaded;
        this.items = items;
    }

    @Override
    public void run() {
        this.loaded.observer.adapter.nextPageKey = this.loaded.result.pageKey;
        this.loaded.observer.adapter.addItems(this.items);
        this.loaded.observer.adapter.notifyDataSetChanged();
    }
}
