/*
 * Search header row reporting item type 12 that adds a service, a Top or Sub level and a category
 * list and title to the drawer header's title and category.
 */
package flipboard.model;

public class SearchResultHeader extends ContentDrawerListItemHeader {
    public String service;
    public SearchResultHeader.HeaderType type;
    public String categoryList;
    public String categoryTitle;

    public SearchResultHeader(SearchResultHeader.HeaderType type, String categoryList, String categoryTitle, String title, String category, String service) {
        super(title, category);
        this.service = service;
        this.type = type;
        this.categoryList = categoryList;
        this.categoryTitle = categoryTitle;
    }

    @Override
    public int getItemType() {
        return 12;
    }

    public static enum HeaderType {
        Top, Sub;

        private HeaderType() {
        }
    }
}
