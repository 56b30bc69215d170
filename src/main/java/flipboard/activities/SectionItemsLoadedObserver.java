/*
 * Bridges section update events to JsonExplorerActivity: on END_UPDATE it posts a
 * SectionItemsShowRunnable to the main thread, which shows the loaded items.
 */
package flipboard.activities;

import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.Observer;

class SectionItemsLoadedObserver implements Observer<Section, Section.Message, Object> {
    final JsonExplorerActivity activity;

    SectionItemsLoadedObserver(JsonExplorerActivity activity) {
        this.activity = activity;
    }

    @Override // flipboard.toolbox.Observer
    public final void onEvent(Section section, Section.Message message, Object arg) {
        // All other messages are ignored. Each END_UPDATE received while this observer is
        // registered rebuilds the list again.
        if (message == Section.Message.END_UPDATE) {
            FlipboardManager.runOnMainThread(new SectionItemsShowRunnable(this));
        }
    }
}
