/*
 * A list of section links returned together with a pageKey.
 */
package flipboard.model;

import java.util.List;

public class UserListResult extends FlapObjectResult {
    public String pageKey;
    public List<FeedSectionLink> items;
}
