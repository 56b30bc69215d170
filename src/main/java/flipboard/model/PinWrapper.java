/*
 * Serializable wrapper holding a single pin string.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

public class PinWrapper extends JsonSerializable {
    public String pin;
}
