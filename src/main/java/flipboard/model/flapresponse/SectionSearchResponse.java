/*
 * Holds only a list of search result items; unlike the other responses here it extends neither the
 * base response nor JsonSerializable, so it carries no status or error fields.
 */
package flipboard.model.flapresponse;

import flipboard.model.SearchResultItem;

import java.util.List;

public class SectionSearchResponse {

    public List<SearchResultItem> searchResultItems;

}
