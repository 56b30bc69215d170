/*
 * One edition, identified by locale and language, with a flag for the current one.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

public class ConfigEdition extends JsonSerializable {
    public String locale;
    public String language;
    public String displayName;
    public boolean currentEdition;
}
