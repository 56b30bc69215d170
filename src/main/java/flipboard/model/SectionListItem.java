/*
 * Turns a FeedItem, or fields filled in through the no-argument constructor, into an entry for the
 * content drawer. The FeedItem constructor copies the title, remote id and page key, and wraps
 * each nested feed item as a child the same way, recursively. Without those children, getChildren
 * builds them from items on its first call, through SectionListResult.addInlineChildren.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

public class SectionListItem extends ContentDrawerListItemSection {
    public Image image;
    public ConfigBrick brick;
    public String type;
    public List<SectionListItem> items;
    public boolean disabled;
    public boolean imageURLHiddenInList;
    public boolean showInline;
    public String pageKey;
    public Author author;
    public boolean _default;

    public SectionListItem(FeedItem item) {
        this.title = item.getTitle();
        this.remoteid = item.getRemoteid();
        this.pageKey = item.getPageKey();
        List<FeedItem> feedItems = item.getItems();
        if (feedItems != null) {
            this.children = new ArrayList<>(feedItems.size());
            for (int i = 0, size = feedItems.size(); i < size; i++) {
                this.children.add(new SectionListItem(feedItems.get(i)));
            }
        }
    }

    public SectionListItem() {
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        // Built once and then cached. Children already set by the FeedItem constructor win over
        // items, and later edits to items are not picked up.
        if (this.children == null && this.items != null) {
            this.children = SectionListResult.addInlineChildren(this.items);
        }

        return this.children;
    }

    @Override
    public boolean isFolder() {
        // A pageKey makes the entry a folder even when the superclass says it is not.
        return super.isFolder() || this.pageKey != null;
    }

    @Override
    public int getItemType() {
        return 8;
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public boolean hideImageURL() {
        return imageURLHiddenInList;
    }
}
