package flipboard.model.flapresponse;

import flipboard.json.JsonSerializable;

/**
 * A set of statistics related to commentaries of a specific item.
 */
public class CommentaryStats extends JsonSerializable {
    public int likeCount;
    public int commentCount;
    public int shareCount;

    /**
     * @return true if the set of statistics a and b are equals.
     */
    public static boolean areEqual(CommentaryStats a, CommentaryStats b) {
        boolean results = true;
        if (a != b) {
            if (a == null || b == null) {
                results = false;
            } else {
                if (a.likeCount != b.likeCount || a.commentCount != b.commentCount || a.shareCount != b.shareCount) {
                    results = false;
                }
            }
        }
        return results;
    }
}
