/*
 * Drawer list entry holding a carousel of sections, identified by item type 14.
 */
package flipboard.model;

import java.util.List;

public class CarouselCard extends ContentDrawerListItemBase {
    public List<ConfigSection> sections;

    @Override
    public int getItemType() {
        return 14;
    }
}
