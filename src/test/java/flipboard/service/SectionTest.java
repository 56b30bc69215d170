/*
 * Drives Section through its UpdateObserver the way a feed update does: begin with a metadata item
 * and a flag, hand over posts, then end with the same metadata item. The first test shows that a
 * false flag replaces the item list and a true flag appends to it. The second sets the items
 * directly and checks that findItemById also searches a group's children and an item's original
 * flip, besides top-level items.
 */
package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A section's pages of items as the server's feed updates fill them, and finding an item by its id. */
@RunWith(RobolectricTestRunner.class)
public class SectionTest {

    private static FeedItem item(String id, String type) {
        FeedItem item = new FeedItem();
        item.setId(id);
        item.setType(type);
        return item;
    }

    private static List<String> ids(Section section) {
        List<String> ids = new ArrayList<>();
        for (FeedItem item : section.items) {
            ids.add(item.getId());
        }
        return ids;
    }

    /**
     * The boolean given to notifyBeginUpdate picks append (true) or replace (false), as the first
     * test shows.
     */
    private static void update(Section section, boolean more, String... itemIds) {
        // UpdateObserver is an inner class, so it is made through the section instance and writes
        // into that section's items.
        Section.UpdateObserver update = section.new UpdateObserver();
        FeedItem meta = item(null, "metadata");
        update.notifyBeginUpdate(meta, more);
        for (String id : itemIds) {
            update.notifyNewItem(item(id, "post"), false);
        }
        update.notifyEndUpdate(meta);
    }

    @Test
    public void aRefreshReplacesTheItemsAndLoadingMoreAppendsThePage() {
        Section section = new Section("flipboard/topic%2Fscience", null, "Science", "flipboard", null, false);
        update(section, false, "a", "b");
        // After [a, b], an update with the flag true and c gives [a, b, c].
        update(section, true, "c");
        assertEquals(List.of("a", "b", "c"), ids(section));

        // A false update with d then discards the earlier pages and gives [d] alone.
        update(section, false, "d");
        assertEquals(List.of("d"), ids(section));
    }

    @Test
    public void anItemIsFoundInsideAGroupAndBehindAFlip() {
        Section section = new Section("flipboard/topic%2Fscience", null, "Science", "flipboard", null, false);
        FeedItem child = item("child", "post");
        FeedItem group = item("group", "group");
        group.setItems(List.of(item("other", "post"), child));
        FeedItem original = item("original", "post");
        FeedItem flip = item("flip", "post");
        flip.setOriginalFlip(original);
        List<FeedItem> items = new ArrayList<>();
        items.add(group);
        items.add(flip);
        section.setItems(items);

        // assertSame checks that the very object inside the group comes back, not an equal copy.
        assertSame(child, section.findItemById("child"));
        assertSame(original, section.findItemById("original"));
        assertSame(flip, section.findItemById("flip"));
    }
}
