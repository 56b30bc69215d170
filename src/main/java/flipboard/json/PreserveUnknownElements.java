/*
 * Map that the adapter stores on read and merges back on write.
 */
package flipboard.json;

import java.util.Map;

public interface PreserveUnknownElements {

    Map<String, Object> getUnknownElements();

    void setUnknownElements(Map<String, Object> unknown);
}
