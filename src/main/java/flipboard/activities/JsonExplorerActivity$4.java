package flipboard.activities;

import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.Observer;

class JsonExplorerActivity$4 implements Observer<Section, Section.Message, Object> {
    final JsonExplorerActivity activity;

    JsonExplorerActivity$4(JsonExplorerActivity activity) {
        this.activity = activity;
    }

    @Override // flipboard.toolbox.Observer
    public final void onEvent(Section section, Section.Message message, Object arg) {
        if (message == Section.Message.END_UPDATE) {
            FlipboardManager.runOnMainThread(new JsonExplorerActivity$4$1(this));
        }
    }
}
