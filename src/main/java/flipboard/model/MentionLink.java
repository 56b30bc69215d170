/*
 * Serializable mention of a user, with the user's id, type "user" and a text location array.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

public class MentionLink extends JsonSerializable {
    public String type;
    public String id;
    public int[] textLoc;

    public MentionLink(String id, int[] textLoc) {
        this.type = "user";
        this.id = id;
        this.textLoc = textLoc;
    }
}
