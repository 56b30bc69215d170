/*
 * Backs the notification lists with a ListView adapter over its own copy of NotificationItem rows,
 * each drawn according to its integer type. Type 1 rows show a text header. Type 2 rows show a
 * load-more row and ask the user's notifications section for more items whenever they are bound.
 * Type 3 rows show a fixed layout. Every other type shows a full notification with avatar, text,
 * age, an optional comment strip and an optional media image. Callers replace the whole list
 * through setItems, and both fragments post that call to the main thread.
 */
package flipboard.gui.notifications;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextIntf;
import flipboard.gui.FLTextView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ColorFilterUtil;
import flipboard.util.ActivityUtil;
import flipboard.util.Load;
import flipboard.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

class NotificationsAdapter extends BaseAdapter {
    /**
     * The adapter owns this list: setItems empties and refills it instead of keeping the caller's
     * list, so later changes to that list are not seen here.
     */
    private List<NotificationItem> items = new ArrayList();
    Context context;

    @Override
    public Object getItem(int position) {
        return getNotificationItem(position);
    }

    public NotificationsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces every row and tells the attached ListView to redraw. ListView expects adapter
     * changes on the UI thread, which is why both fragments post this call through
     * runOnMainThread.
     */
    public final void setItems(List<NotificationItem> list) {
        this.items.clear();
        this.items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    public final NotificationItem getNotificationItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id does not follow its item after setItems replaces or
        // reorders the rows.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The row type doubles as the view type, so it must stay within 0 to 3 to match
        // getViewTypeCount and let ListView recycle views of the same kind.
        return getNotificationItem(position).type;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only type 0 notifications and type 3 rows take clicks; headers (1) and the load-more row
        // (2) are inert. For example, rows header, item, load-more make only position 1 clickable.
        int viewType = getItemViewType(position);
        return (viewType == 0) || (viewType == 3);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NotificationsAdapter.ViewHolderNotification tag;
        final FeedItem feedItem;
        NotificationItem item = getNotificationItem(position);
        if (item.type == 1) {
            // ListView only hands back a recycled view of the same view type, which is what makes
            // this cast to FLTextView hold.
            FLTextView headerText = (FLTextView) convertView;
            if (convertView == null)
                headerText = (FLTextView) LayoutInflater.from(context).inflate(R.layout.notification_header_view, parent, false);

            headerText.setText(item.label);
            convertView = headerText;
        } else if (item.type == 2) {
            Section section = FlipboardManager.INSTANCE.getUser().getNotificationsSection();
            // Binding the load-more row is the pagination trigger: each time it is bound and the
            // section already has items, the next page is requested.
            if (section.hasItems()) {
                Section.loadMore(section, true);
            }
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.notification_load_more, parent, false);
            }
        } else if (item.type == 3) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.notification_find_friends, parent, false);
            }
        } else {
            feedItem = item.feedItem;
            // A recycled view already carries its holder in its tag. Its media view is reset so
            // the previous row's image does not show while the new one loads.
            if (convertView != null) {
                tag = (ViewHolderNotification) convertView.getTag();
                tag.mediaView.reset();
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.notification_item, parent, false);
                tag = new ViewHolderNotification();
                tag.avatarView = (ImageView) convertView.findViewById(R.id.source_avatar);
                tag.textView = (FLTextIntf) convertView.findViewById(R.id.description);
                tag.timeView = (FLTextIntf) convertView.findViewById(R.id.time_ago);
                tag.mediaView = (FLMediaView) convertView.findViewById(R.id.media_image);
                tag.commentContainer = (LinearLayout) convertView.findViewById(R.id.notifications_comment_container);
                tag.commentView = (FLTextView) convertView.findViewById(R.id.notifications_comment_count);
                tag.commentIconView = (ImageView) convertView.findViewById(R.id.notifications_comment_view);
                convertView.setTag(tag);
            }

            // The comment strip is only for comment notifications. Every other type sets it to
            // GONE, so a recycled row never keeps a stale strip.
            if (feedItem.getNotificationType().equals("comment")) {
                tag.commentContainer.setVisibility(View.VISIBLE);
                String commentLabel = String.format(context.getResources().getString(R.string.notification_item_commented_on_a_post),
                        feedItem.getAuthorDisplayName());
                tag.commentView.setText(commentLabel);
                ColorFilterUtil.tintDrawable(tag.commentIconView.getDrawable(), ContextCompat.getColor(context, R.color.flipboard_text_grey));
            } else {
                tag.commentContainer.setVisibility(View.GONE);
            }
            Load.createLoader(context)
                    .forAvatar()
                    .placeholder(R.drawable.avatar_default)
                    .load(feedItem.getAuthorImage())
                    .into(tag.avatarView);

            tag.textView.setText(feedItem.getText());
            // The listener is replaced on every bind, so it always captures this row's feedItem
            // rather than the one the view showed before.
            tag.commentContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityUtil.openSocialCard((Activity) context, FlipboardManager.INSTANCE.getUser().getNotificationsSection(),
                            feedItem.getReferredByItems().get(0), "notification_list", true, true, feedItem.getAuthorDisplayName());
                }
            });
            // The creation time is treated as seconds and scaled to milliseconds in long
            // arithmetic; for example, 1,500,000,000 becomes 1,500,000,000,000 ms before
            // formatting.
            tag.timeView.setText(TimeUtil.formatTimeAgo(context, feedItem.getDateCreated() * 1000L));

            String mediaUrl = null;
            // The media image comes from the first referred item. With no referred items, or a
            // first item without an image URL, mediaUrl stays null and the view is hidden below.
            if ((feedItem.getReferredByItems() != null) && (!feedItem.getReferredByItems().isEmpty())) {
                tag.mediaView.setVisibility(View.VISIBLE);
                FeedItem item_ = feedItem.getReferredByItems().get(0);
                mediaUrl = item_.getImageUrl();
            }

            if (mediaUrl != null) {
                tag.mediaView.setVisibility(View.VISIBLE);
                Load.createLoader(context).load(mediaUrl).intoMediaView(tag.mediaView);
            } else {
                tag.mediaView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Caches the child views of one notification row in the row's tag, so rebinding skips
     * findViewById.
     */
    static class ViewHolderNotification {
        ImageView avatarView;
        FLTextIntf textView;
        FLTextIntf timeView;
        FLMediaView mediaView;
        FLTextView commentView;
        ImageView commentIconView;
        LinearLayout commentContainer;
    }
}
