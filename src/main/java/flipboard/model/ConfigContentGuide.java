/*
 * Content guide config: folders of sections plus the editions offered.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

public class ConfigContentGuide extends JsonSerializable {
    public List<ConfigFolder> sections;
    public List<ConfigEdition> editions;
}
