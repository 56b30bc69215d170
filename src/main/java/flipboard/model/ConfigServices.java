/*
 * Wraps the list of configured services and exposes them as drawer children under item type 6,
 * alongside a read-later list and a version number.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

public class ConfigServices extends ContentDrawerListItemBase {

    public List<ConfigService> services;

    public List<ConfigService> readLaterServices;

    public int version;

    /**
     * Builds children once from services and caches the list in the inherited children field. If
     * services is null, an empty list is cached, so services assigned later will not appear.
     */
    @Override
    public List<ContentDrawerListItem> getChildren() {
        List<ContentDrawerListItem> children;
        if (this.children != null) {
            children = this.children;
        } else {
            this.children = new ArrayList<>();
            if (services == null) {
                children = this.children;
            } else {
                this.children = new ArrayList<ContentDrawerListItem>();
                for (ConfigService child : services) {
                    this.children.add(child);
                }
                children = this.children;
            }
        }
        return children;
    }

    @Override
    public int getItemType() {
        return ITEM_TYPE_CONFIG_SERVICES;
    }

}
