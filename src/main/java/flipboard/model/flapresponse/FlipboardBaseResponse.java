/*
 * Shared base for the response types here: a time value, a success flag, numeric code and error
 * code, and error and display messages, all mapped from JSON.
 */
package flipboard.model.flapresponse;

import flipboard.json.JsonSerializable;

public class FlipboardBaseResponse extends JsonSerializable {
    public long    time;
    public boolean success;
    public int     code;
    public int     errorcode;
    public String  errormessage;
    public String  displaymessage;
}
