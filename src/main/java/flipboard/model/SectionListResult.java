/*
 * Picks a section-list response's entries and flattens them for the content drawer. An entry
 * marked showInline is replaced by a header with its title, followed by its own children; other
 * entries pass through unchanged.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

public class SectionListResult extends FlapObjectResult {
    public String pageKey;

    public List<SectionListItem> items;
    public List<SectionListItem> results;

    public List<ContentDrawerListItem> getItems() {
        // results wins whenever it is non-null, even when it is empty.
        List<SectionListItem> itemList = results != null? results : items;
        return addInlineChildren(itemList);
    }

    static public List<ContentDrawerListItem> addInlineChildren(List<SectionListItem> items) {
        List<ContentDrawerListItem> newList = new ArrayList<>(items == null ? 0 : items.size());

        if (items != null) {
            for (ContentDrawerListItem item : items) {
                if (item instanceof SectionListItem && ((SectionListItem) item).showInline) {
                    // String.valueOf turns a null title into the text "null" instead of passing
                    // null on.
                    newList.add(new ContentDrawerListItemHeader(String.valueOf(item.getTitle()), null));
                    // The inline entry itself is not added: one with two children adds three rows,
                    // the header and both children.
                    newList.addAll(item.getChildren());
                } else {
                    newList.add(item);
                }
            }
        }

        return newList;
    }
}
