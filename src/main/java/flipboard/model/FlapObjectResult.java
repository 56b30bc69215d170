/*
 * Generic response envelope: success flag, time, messages, error code and a result payload of type
 * T.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

public class FlapObjectResult<T> extends JsonSerializable {
    public boolean success;
    public long time;
    public String message;
    public String displaymessage;
    public int errorcode;
    public String errormessage;
    public int code;
    public T result;
}
