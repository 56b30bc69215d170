package flipboard.gui.section;

import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * Describes a group that is one of the pages of a franchise (a group item whose items are spread over several
 * pages): the franchise item, its titles, and where this page stands among the franchise's pages.
 */
public class GroupFranchiseMeta {
    /** The franchise (group) item */
    public final FeedItem item;
    public String title;
    public String subtitle;
    public String footerTitle;
    /** Remote id of the section the franchise links to, if any */
    public String remoteId;
    /** Title of the section the franchise links to, if any */
    public String sectionLinkTitle;
    /** Index of this page among the franchise's pages */
    public int pageIndex;
    /** Number of pages of the franchise */
    public int pageCount;

    public GroupFranchiseMeta(FeedItem item) {
        this.item = item;
        this.subtitle = item.getSubtitle();
    }

    /**
     * Restores the meta written by {@link Group#writeToParcel}.
     *
     * @return the meta, or null if its franchise item can no longer be found
     */
    public static GroupFranchiseMeta fromBundle(Bundle bundle) {
        String itemId = bundle.getString("franchiseGroupItemId");
        String sectionId = bundle.getString("franchiseGroupItemSectionId");
        Section section = sectionId != null ? FlipboardManager.INSTANCE.getUser().getSectionById(sectionId) : null;
        FeedItem item = section != null ? section.findItemById(itemId) : null;
        if (item == null) {
            return null;
        }
        GroupFranchiseMeta meta = new GroupFranchiseMeta(item);
        meta.title = bundle.getString("title");
        meta.footerTitle = bundle.getString("footerTitle");
        meta.remoteId = bundle.getString("remoteid");
        meta.pageIndex = bundle.getInt("pageInFranchise");
        meta.pageCount = bundle.getInt("totalPagesInFranchise");
        return meta;
    }
}
