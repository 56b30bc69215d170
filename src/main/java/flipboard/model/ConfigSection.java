/*
 * Drawer entry for a configured section, holding author, brick, nested sections and targeting
 * strings, and reporting item type 4.
 */
package flipboard.model;

import java.util.List;

public class ConfigSection extends ContentDrawerListItemSection {
    public Author author;

    public ConfigBrick brick;

    public String device;

    public String feedType;

    public String magazineTarget;

    public List<ConfigSection> sections;

    public String subhead;

    @Override
    public int getItemType() {
        return ITEM_TYPE_CONFIG_SECTION;
    }

}
