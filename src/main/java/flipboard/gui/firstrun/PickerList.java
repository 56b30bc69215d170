/*
 * Holds selected topics by key and the keys of selected search results.
 */
package flipboard.gui.firstrun;

import flipboard.model.TopicInfo;

import java.util.Map;
import java.util.Set;

public class PickerList {
    Map<String, TopicInfo> topics;
    Set<String> searchResultKeys;
}
