/*
 * Result of a share-with-comment call, carrying the returned id.
 */
package flipboard.model;

public class ShareWithCommentResult extends FlapObjectResult {
    public String id;
}
