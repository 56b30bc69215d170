/*
 * Response to a URL lengthening request: success, time and code, plus a nested result holding url,
 * type and link.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

public class LengthenURLResponse extends JsonSerializable {
    public boolean success;
    public int time;
    public int code;
    public Result result;

    public static class Result extends JsonSerializable {
        public String url;
        public String type;
        public String link;
    }
}
