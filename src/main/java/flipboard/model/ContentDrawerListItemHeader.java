/*
 * Drawer list header row that carries a title and a category string and reports item type 1.
 */
package flipboard.model;

public class ContentDrawerListItemHeader extends ContentDrawerListItemBase {

    public String category;

    public ContentDrawerListItemHeader(String title, String category) {
        this.title = title;
        this.category = category;
    }

    @Override
    public int getItemType() {
        return 1;
    }
}
