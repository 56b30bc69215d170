/*
 * Drawer item of type 10 whose title is the current edition's display name and whose description
 * is the localized tap_to_switch_guide string, both read at construction.
 */
package flipboard.model;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.service.FlipboardManager;

public class GuideSwitch extends ContentDrawerListItemBase {
    public GuideSwitch() {
        title = FlipboardManager.INSTANCE.getCurrentEdition().displayName;
        description = String.valueOf(FlipboardApplication.instance.getString(R.string.tap_to_switch_guide));
    }

    @Override
    public int getItemType() {
        return 10;
    }
}
