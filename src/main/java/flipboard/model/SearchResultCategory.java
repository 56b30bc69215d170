/*
 * One category in a search result stream, with its title, key, moreResult text and result items.
 */
package flipboard.model;

import java.util.List;

public class SearchResultCategory {
    public boolean showLocalResultNext;
    public String categoryTitle;
    public String category;
    public String moreResult;
    public List<SearchResultItem> searchResultItems;
}
