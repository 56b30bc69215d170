/*
 * Search response: time, code and the list of result categories.
 */
package flipboard.model;

import java.util.List;

public class SearchResultStream {
    public long time;
    public int code;
    public List<SearchResultCategory> stream;
}
