/*
 * Fills one home-screen widget's RemoteViews for a feed item once its two bitmaps are ready. call
 * takes an array whose slot 0 is the item's image and slot 1 the avatar, either one possibly null,
 * as WidgetBitmapsZipper or WidgetBitmapsErrorFallback give it. It then sets the texts, images and
 * tap targets and returns the stored widget item. The size read from the AppWidgetManager decides
 * what is shown: the share button above Small, the author list only at Large, and the logo
 * resource and size tag on the launch intents. The views object is changed here but not pushed to
 * the manager.
 */
package flipboard.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import flipboard.activities.LaunchActivity;
import flipboard.activities.ShareActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Format;
import flipboard.toolbox.HttpUtil;
import flipboard.util.ActivityUtil;

import rx.functions.Func1;

class WidgetItemViewsSetup implements Func1 {

    final FlipboardWidget widget;
    final AppWidgetManager manager;
    final int widgetId;
    final Context context;
    final FeedItem item;
    final Section section;
    final RemoteViews views;
    final FeedItem referrerItem;
    /**
     * Returned unchanged from call, so the widget item passes on once its views are filled.
     */
    final FlipboardWidgetManager.WidgetItem widgetItem;

    WidgetItemViewsSetup(FlipboardWidget widget, AppWidgetManager manager, int widgetId, Context context, FeedItem item, Section section, RemoteViews views, FeedItem referrerItem, FlipboardWidgetManager.WidgetItem widgetItem) {
        this.widget = widget;
        this.manager = manager;
        this.widgetId = widgetId;
        this.context = context;
        this.item = item;
        this.section = section;
        this.views = views;
        this.referrerItem = referrerItem;
        this.widgetItem = widgetItem;
    }

    @Override
    public Object call(Object bitmapObj) {
        Bitmap[] bitmaps = (Bitmap[])bitmapObj;
        Bitmap imageBM = bitmaps[0];
        Bitmap avatarBM = bitmaps[1];
        // Small gets no share button. Other sizes show it (0 is View.VISIBLE) only when the user
        // has at least one magazine, and otherwise hide it (8 is View.GONE).
        if (FlipboardWidget.getWidgetSize(this.manager, this.widgetId) != FlipboardWidget.FLWidgetSize.Small) {
            Intent shareIntent;
            User agent = FlipboardManager.INSTANCE.getUser();
            if (agent.getMagazines() != null && !agent.getMagazines().isEmpty()) {
                shareIntent = new Intent(this.context, ShareActivity.class);
                shareIntent.putExtra("android.intent.extra.TEXT", this.item.getSourceURL());
                if (this.section != null) {
                    shareIntent.putExtra("extra_section_id", this.section.tocSection.getRemoteid());
                }
                shareIntent.putExtra("flipboard.extra.navigating.from", "widget");
                shareIntent.putExtra("flipboard.extra.magazine.share.item.section.id", this.item.getSectionID());
                shareIntent.putExtra("flipboard.extra.magazine.share.item.partner.id", this.item.getPartnerID());
                this.views.setViewVisibility(R.id.share_button, 0);
                // 0x8000000 is PendingIntent.FLAG_UPDATE_CURRENT: an equal earlier pending intent
                // is kept but takes these extras, so the button shares the item now shown.
                this.views.setOnClickPendingIntent(R.id.share_button, PendingIntent.getActivity(this.context, 0, shareIntent, 0x8000000));
            } else {
                this.views.setViewVisibility(R.id.share_button, 8);
            }
        }
        // A null title becomes empty text, so the title line of the item shown before is cleared.
        String title = this.item.getTitle() == null ? "" : this.item.getTitle();
        this.views.setTextViewText(R.id.title, title);
        FlipboardWidget.FLWidgetSize widgetSize = FlipboardWidget.getWidgetSize(this.manager, this.widgetId);
        if (widgetSize == FlipboardWidget.FLWidgetSize.Large) {
            String authorNames = FlipboardWidget.authorNames(this.section, this.context);
            this.views.setTextViewText(R.id.list, authorNames);
        }
        // Size tag for the launch intents: Small gives "small", Large gives "large", and anything
        // else, including Medium, gives "medium".
        String category = widgetSize == FlipboardWidget.FLWidgetSize.Small ? "small" : (widgetSize == FlipboardWidget.FLWidgetSize.Large ? "large" : "medium");
        // With an image, the arrows and logo are drawn and the logo opens the app. Without one,
        // the image slot shows a gray color and the logo gets no new click target here.
        if (imageBM != null) {
            int drawableId = R.drawable.widget_placeholder;
            if (widgetSize == FlipboardWidget.FLWidgetSize.Small) {
                drawableId = R.drawable.notification_icon_white3;
            }
            this.views.setImageViewResource(R.id.flipboard_logo, drawableId);
            this.views.setImageViewResource(R.id.right_arrow, R.drawable.ic_right_arrow);
            this.views.setImageViewResource(R.id.left_arrow, R.drawable.ic_left_arrow);
            this.views.setImageViewBitmap(R.id.image, imageBM);
            Intent flipIntent = LaunchActivity.getLaunchIntent(this.context);
            // The time-based action makes this intent differ from earlier ones, so
            // PendingIntent.getActivity does not hand back an older pending intent with stale
            // extras.
            flipIntent.setAction("launch" + System.currentTimeMillis());
            flipIntent.putExtra("appWidgetIds", new int[]{this.widgetId});
            flipIntent.putExtra("launch_from", "widget");
            flipIntent.putExtra(FlipboardWidget.widgetTypeExtra, category);
            flipIntent.putExtra(FlipboardWidget.tapTypeExtra, "logo");
            flipIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            flipIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (FlipboardApplication.instance.isTablet2()) {
                // On tablets the launched app is asked to start at page index 1.
                flipIntent.putExtra("extra_start_page_index", 1);
            }
            this.views.setOnClickPendingIntent(R.id.flipboard_logo, PendingIntent.getActivity(this.context, 0, flipIntent, 0));
        } else {
            FlipboardWidget.log.debug("image not found: %s", new Object[]{imageBM});
            int drawableResId2 = R.drawable.widget_placeholder;
            if (widgetSize == FlipboardWidget.FLWidgetSize.Small) {
                drawableResId2 = R.drawable.notification_icon_white3;
            }
            this.views.setImageViewResource(R.id.flipboard_logo, drawableResId2);
            this.views.setImageViewResource(R.id.image, R.color.gray_placeholder);
        }
        if (avatarBM != null) {
            this.views.setImageViewBitmap(R.id.widget_item_avatar, avatarBM);
        } else {
            this.views.setImageViewResource(R.id.widget_item_avatar, R.drawable.ic_vector_placeholder_doodad);
        }
        if (this.item.getAuthorDisplayName() != null) {
            StringBuilder sourceBuilder = new StringBuilder();
            sourceBuilder.append(this.item.getAuthorDisplayName());
            if (this.item.getSourceURL() != null) {
                sourceBuilder.append(", ");
                String domainOnly = HttpUtil.getDomain(this.item.getSourceURL());
                sourceBuilder.append(domainOnly.startsWith("www.") ? domainOnly.substring(4) : domainOnly);
            }
            this.views.setTextViewText(R.id.excerpt, sourceBuilder.toString());
            // With a referrer, the time line is the "shared by" text with the referrer's display
            // name or else username, then a comma, then the referrer's time. With neither name
            // only the time is shown.
            if (this.referrerItem != null) {
                StringBuilder sharedByBuilder = new StringBuilder();
                if (this.referrerItem.getAuthorDisplayName() != null) {
                    sharedByBuilder.append(Format.format(this.context.getString(R.string.shared_by), this.referrerItem.getAuthorDisplayName()));
                } else if (this.referrerItem.getAuthorUsername() != null) {
                    sharedByBuilder.append(Format.format(this.context.getString(R.string.shared_by), this.referrerItem.getAuthorUsername()));
                }
                if (sharedByBuilder.length() > 0) {
                    sharedByBuilder.append(", ");
                }
                // Dates are in seconds and formatTime takes milliseconds. With 1000L the product
                // is computed as a long.
                sharedByBuilder.append(FlipboardWidget.formatTime(this.referrerItem.getDateCreated() * 1000L));
                this.views.setTextViewText(R.id.time, sharedByBuilder.toString());
            } else {
                this.views.setTextViewText(R.id.time, FlipboardWidget.formatTime(this.item.getDateCreated() * 1000L));
            }
        } else if (this.referrerItem != null) {
            StringBuilder referrerBuilder = new StringBuilder();
            if (this.referrerItem.getAuthorDisplayName() != null) {
                referrerBuilder.append(this.referrerItem.getAuthorDisplayName());
            } else if (this.referrerItem.getAuthorUsername() != null) {
                referrerBuilder.append(this.referrerItem.getAuthorUsername());
            }
            if (referrerBuilder.length() > 0) {
                referrerBuilder.append(", ");
            }
            referrerBuilder.append(FlipboardWidget.formatTime(this.referrerItem.getDateCreated() * 1000L));
            this.views.setTextViewText(R.id.time, referrerBuilder.toString());
            // When the item's title equals the referrer's text, the title line is cleared and the
            // title moves into the excerpt, so the same words are not shown twice.
            if (this.item.getTitle() != null && this.item.getTitle().equals(this.referrerItem.getText())) {
                this.widget.usesItems();
                this.views.setTextViewText(R.id.title, "");
                this.views.setTextViewText(R.id.excerpt, this.item.getTitle());
            } else if (this.referrerItem.getText() != null) {
                this.views.setTextViewText(R.id.excerpt, this.referrerItem.getText());
            } else {
                this.views.setTextViewText(R.id.excerpt, "");
            }
        } else {
            this.views.setTextViewText(R.id.excerpt, "");
        }
        // Tapping the item box opens the item's detail screen. 0x10000000 is
        // PendingIntent.FLAG_CANCEL_CURRENT, so any equal earlier pending intent is cancelled and
        // replaced.
        Intent itemIntent = ActivityUtil.getDetailIntent(this.context, this.item.getId(), this.section.tocSection.getRemoteid(), false, false, "widget");
        itemIntent.setAction("launch" + System.currentTimeMillis());
        itemIntent.putExtra("appWidgetIds", new int[]{this.widgetId});
        itemIntent.putExtra("extra_opened_from_widget", true);
        itemIntent.putExtra(FlipboardWidget.widgetTypeExtra, category);
        itemIntent.putExtra(FlipboardWidget.tapTypeExtra, "main");
        this.views.setOnClickPendingIntent(R.id.item_box, PendingIntent.getActivity(this.context, 0, itemIntent, 0x10000000));
        // The arrows broadcast the previous or next action to the widget's own class. widgetId as
        // the request code keeps the pending intents of different widgets apart, and FLAG_ONE_SHOT
        // lets each be sent only once.
        Intent previousIntent = new Intent(this.context, this.widget.getClass());
        previousIntent.putExtra("appWidgetIds", new int[]{this.widgetId});
        previousIntent.setAction("action_previous_item");
        this.views.setOnClickPendingIntent(R.id.left_arrow, PendingIntent.getBroadcast(this.context, this.widgetId, previousIntent, PendingIntent.FLAG_ONE_SHOT));
        Intent nextIntent = new Intent(this.context, this.widget.getClass());
        nextIntent.putExtra("appWidgetIds", new int[]{this.widgetId});
        nextIntent.setAction("action_next_item");
        this.views.setOnClickPendingIntent(R.id.right_arrow, PendingIntent.getBroadcast(this.context, this.widgetId, nextIntent, PendingIntent.FLAG_ONE_SHOT));
        return this.widgetItem;
    }
}
