/*
 * Response with a result string and an optional nested meta object. getPermalink reads the
 * permalink through meta, so callers get null rather than an exception when the server sends no
 * meta.
 */
package flipboard.model.flapresponse;

import flipboard.json.JsonSerializable;

public class ShortenSectionResponse extends FlipboardBaseResponse {

    public String result;
    public ShortenSectionResponseMeta meta;

    public String getPermalink() {
        return meta != null ? meta.permalink : null;
    }

    public static class ShortenSectionResponseMeta extends JsonSerializable {
        public String permalink;
    }

}
