/*
 * Values handed to the page script as window.FLIPMAG_GLOBALS; Flipmag2DetailView sets
 * toolbarHeight in density-independent units.
 */
package flipboard.gui.item;

import flipboard.json.JsonSerializable;

public class FlipmagGlobals extends JsonSerializable {
    public int toolbarHeight;

    public FlipmagGlobals(int toolbarHeight) {
        this.toolbarHeight = toolbarHeight;
    }
}
