/*
 * Response envelope with success, time, code, error message and a list of ads.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

public class FlintObject extends JsonSerializable {
    public boolean success;
    public long time;
    public int code;
    public String errormessage;

    public List<Ad> ads;
}
