/*
 * Response wrapper holding a list of magazines.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

public class MagazineListResult extends JsonSerializable{
    public List<Magazine> magazines;
}
