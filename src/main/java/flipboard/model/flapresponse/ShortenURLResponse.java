/*
 * Response with a result string and an optional meta object holding a url. getLongUrl reads
 * meta.url and returns null when meta is absent, so callers need no null check of their own.
 */
package flipboard.model.flapresponse;

import flipboard.json.JsonSerializable;

public class ShortenURLResponse extends FlipboardBaseResponse {
    public static class Meta extends JsonSerializable {
        public String url;
    }
    public Meta meta;
    public String result;

    public String getLongUrl() {
        if (meta != null)
            return meta.url;
        return null;
    }
}
