/*
 * Three lists of first-run sections: defaults, topic-picker defaults and those offered to choose
 * from.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

public class ConfigFirstLaunch extends JsonSerializable {
    public List<FirstRunSection> DefaultSections;
    public List<FirstRunSection> TopicPickerDefaultSections;
    public List<FirstRunSection> SectionsToChooseFrom;
}
