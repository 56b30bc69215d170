/*
 * Lets callers get the feed item a detail screen shows, whatever its view type.
 */
package flipboard.gui.item;

import flipboard.model.FeedItem;

public interface DetailView {
	FeedItem getItem();
}
