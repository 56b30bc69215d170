/*
 * Wraps one notifications-list row: type 0 carries a feed item, while types 2 and 3 are the
 * load-more and shared-with-you rows, which have no item; label is always null.
 */
package flipboard.gui.notifications;

import flipboard.model.FeedItem;

public class NotificationItem {
   public final FeedItem feedItem;
   public final String label;
   public final int type;

   public static NotificationItem ofFeedItem(FeedItem item) {
      return new NotificationItem(0, item);
   }

   public static NotificationItem createLoadMoreRow() {
      return new NotificationItem(2, null);
   }

   public static NotificationItem createSharedWithYouRow() {
      return new NotificationItem(3, null);
   }

   private NotificationItem(int _type, FeedItem _feedItem) {
      this.type = _type;
      this.feedItem = _feedItem;
      this.label = null;
   }
}
