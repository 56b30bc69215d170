/*
 * Serializable record of an article's URL, template path and partner ID.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

public class FeedArticle extends JsonSerializable {
    public String url;
    public String templatePath;
    public String partnerID;
}
