/*
 * A drawer folder of sections keyed by groupid, reported as item type 3, whose children are its
 * sections.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

public class ConfigFolder extends ContentDrawerListItemBase {

    /**
     * Marker for strings meant to be one of the GROUP_ID_ constants.
     */
    public @interface GroupId {}
    public static final String GROUP_ID_FAVORITES = "_favorites_";
    public static final String GROUP_ID_SIMPLIFIED_UI = "simplifiedui";
    public static final String GROUP_ID_EXPLORE_SPOTLIGHT = "exploreSpotlight";
    public static final String GROUP_ID_NEW = "new";
    public static final String GROUP_ID_FEATURED = "featured";

    public String groupid;
    public String remoteid;
    public List<ConfigSection> sections;
    public String language;
    public String categoryTitle;

    /**
     * A folder whose groupid is null never matches.
     */
    public boolean isGroup(@GroupId String groupid) {
        return this.groupid != null && this.groupid.equals(groupid);
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        // Builds the child list once into the inherited children field. Later changes to sections
        // are not reflected, and null sections give an empty list.
        if (children == null) {
            children = new ArrayList<>();
            if (sections != null) {
                children.addAll(sections);
            }
        }
        return children;
    }

    @Override
    public int getItemType() {
        return 3;
    }
}
