/*
 * Response body that adds a list of feed section links, in items, to the status fields it
 * inherits.
 */
package flipboard.model.flapresponse;

import flipboard.model.FeedSectionLink;

import java.util.List;

public class BlockedUsersResponse extends FlipboardBaseResponse {

    public List<FeedSectionLink> items;

}
