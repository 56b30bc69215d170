/*
 * Shows incoming push messages as system notifications, grouping messages of the same kind into
 * one shade entry whose message list is kept on disk. showNotification logs receipt, drops
 * messages from muted actors, with empty text or for another user, then picks a group id that is
 * also the notification id and storage key. It loads that group's stored list, appends the
 * message, builds an inbox, big-text or big-picture notification from the list, attaches a delete
 * intent, shows it and saves the list back. Deep-link messages skip grouping and each get a fresh
 * id. clearNotification deletes a group's stored list and cancels its notification, so the next
 * message of that kind starts a new group.
 */
package flipboard.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import flipboard.abtest.Experiments;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.json.FlipboardSerializer;
import flipboard.json.TypeDescriptor;
import flipboard.model.NotificationMessage;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.persist.DiskPersister;
import flipboard.toolbox.persist.Persister;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import static flipboard.toolbox.usage.UsageEvent.CommonEventData.item_type;
import static flipboard.toolbox.usage.UsageEvent.CommonEventData.method;
import static flipboard.toolbox.usage.UsageEvent.CommonEventData.number_items;
import static flipboard.toolbox.usage.UsageEvent.CommonEventData.type;
import static flipboard.toolbox.usage.UsageEvent.CommonEventData.url;

public class NotificationIntentHelper {

    /**
     * Lazily created disk store shared by every call. It holds one message list per group id under
     * the key from getPersistKey.
     */
    private static Persister persister;

    /**
     * Once the stored list is gone, the next message with the same group id starts counting from
     * one again instead of joining the old group.
     */
    public static void clearNotification(Context context, int notificationId) {
        getPersister().remove(getPersistKey(notificationId));
        FLNotification.cancelNotification(context, notificationId);
    }

    /**
     * Key for a group's stored list, e.g. id 2 gives "notification_2". The same id serves as the
     * notification id, so each grouped shade entry has exactly one list.
     */
    private static String getPersistKey(int notificationId) {
        return "notification_" + notificationId;
    }

    private static Persister getPersister() {
        //synchronization ignored
        if (persister == null) {
            // Created on first use in the application's cache directory, with FlipboardSerializer
            // turning lists to and from disk.
            persister = new DiskPersister(FlipboardApplication.instance.getCacheDir(), new FlipboardSerializer());
        }
        return persister;
    }

    public static void showNotification(Context context, NotificationMessage notificationMessage) {
        String actionUrl = notificationMessage.actionURL;
        String usageEventType = notificationMessage.usage_event_type;
        // Receipt is logged before any filtering, so a dropped message gets both a "received" and
        // a "dropped" event.
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(method, "received")
                .set(url, actionUrl)
                .set(type, usageEventType)
                .submit();

        // Don't show messages from muted users
        if (notificationMessage.group.actor != null &&
                notificationMessage.group.actor.isMuted()) {
            // A muted actor ends processing here: nothing is loaded, shown or saved.
            trackDroppedNotification("muted", notificationMessage.actionURL, notificationMessage.usage_event_type);
            return;
        }

        User user = FlipboardManager.INSTANCE.getUser();

        // Any case of "true" counts; null or any other value means the uid must match.
        boolean ignoreUid = notificationMessage.ignoreUid != null && notificationMessage.ignoreUid.equalsIgnoreCase("true");

        // The message is shown only if its content text is non-empty and either ignoreUid is set
        // or its uid equals the current user's uid; otherwise the final branch records why it was
        // dropped.
        if (!TextUtils.isEmpty(notificationMessage.getContentText(context)) && (ignoreUid || (notificationMessage.uid != null && notificationMessage.uid.equals(user.uid)))) {

            // The experiment is recorded only when both the experiment id and the cell id are
            // present.
            if (notificationMessage.flab_experiment_id != null && notificationMessage.flab_cell_id != null) {
                Experiments.recordClientExperiment(notificationMessage.flab_experiment_id, notificationMessage.flab_cell_id);
            }

            // These extras are passed to every notification built below; "timeReceived" holds the
            // display time in milliseconds.
            Bundle extras = new Bundle();
            extras.putLong("timeReceived", System.currentTimeMillis());
            if (notificationMessage.actionURL != null) {
                extras.putString(url.toString(), notificationMessage.actionURL);
            }
            if (!TextUtils.isEmpty(notificationMessage.usage_event_type)) {
                extras.putString(type.toString(), notificationMessage.usage_event_type);
            }

            if (!TextUtils.isEmpty(notificationMessage.serviceMsgId)) {
                extras.putString("service_msg_id", notificationMessage.serviceMsgId);
            }

            // Group id: "followedYou" gives 1, "sharedWithYou" gives 2, any message not of a known
            // type gives 5. A known type matching neither case keeps 0.
            int persistId = 0;
            if (notificationMessage.isOfKnownType()) {
                switch (notificationMessage.group.type) {
                    case "followedYou":
                        persistId = 1;
                        break;
                    case "sharedWithYou":
                        persistId = 2;
                        break;
                }
            } else {
                persistId = 5;
            }

            // The anonymous subclass keeps the generic type ArrayList<NotificationMessage>, so the
            // loader can rebuild the elements as messages.
            Type listType = new TypeDescriptor<ArrayList<NotificationMessage>>() {
            }.getType();
            List<NotificationMessage> notificationList = (List<NotificationMessage>) getPersister().load(getPersistKey(persistId), listType);
            // A null load means no earlier message is stored for this group, so the group starts
            // empty.
            if (notificationList == null) {
                notificationList = new ArrayList<>();
            }

            FLNotification baseNotification;
            if (notificationMessage.isOfKnownType()) {
                notificationList.add(notificationMessage);
                String largeIcon = null;
                // Only the first message of a group shows the actor's image. From the second on,
                // the type extra becomes the group type and a display_group event is logged.
                // Example: a third "followedYou" message gives size 3, number_items 3 and the
                // "more" title with the first actor's name and 2.
                if (notificationList.size() == 1) {
                    largeIcon = notificationMessage.group.actor.image;
                } else {
                    // track group based on type
                    extras.putString(type.toString(), notificationMessage.group.type);
                    trackDisplayGroup(notificationList.size(), notificationMessage.group.type);
                }
                extras.putInt(number_items.toString(), notificationList.size());
                String title = getNotificationText(context, persistId, notificationList);
                String[] contents = getContentTexts(context, notificationList);
                baseNotification = new InboxStyleNotification(persistId, notificationMessage.actionURL, largeIcon, title, contents, extras);
            } else if (!TextUtils.isEmpty(notificationMessage.actionURL)) {
                // if the notification is a deep link, display it as 1 per notification shade line
                if (notificationMessage.largeImage != null) {
                    // Deep links are not added to the list and take the next value of
                    // FLNotification.defaultLimit (post-incremented), so each gets its own shade
                    // line. A large image selects the picture style, otherwise the big-text style
                    // with the small image.
                    baseNotification = new BigPictureStyleNotification(FLNotification.defaultLimit++,
                            notificationMessage.getContentTitle(context), notificationMessage.getContentText(context), notificationMessage.actionURL, notificationMessage.largeImage, notificationMessage.dateSent, extras);
                } else {
                    baseNotification = new BigTextStyleNotification(FLNotification.defaultLimit++,
                            notificationMessage.getContentTitle(context), notificationMessage.getContentText(context), notificationMessage.actionURL, notificationMessage.smallImage, notificationMessage.dateSent, extras);
                }

                // wrap the notification so that it expires at the given time
                if (notificationMessage.expireAt > 0) {
                    // An expireAt of zero or less leaves the notification without expiry.
                    baseNotification = new ExpireNotification(baseNotification, notificationMessage.expireAt);
                }
            } else {
                // Unknown-type messages without an action URL are grouped under id 5: one message
                // shows its own text, two or more become an inbox with a generic count title.
                notificationList.add(notificationMessage);
                // track number of notifications display in the notification shade
                extras.putInt(number_items.toString(), notificationList.size());
                if (notificationList.size() == 1) {
                    if (notificationMessage.largeImage != null) {
                        baseNotification = new BigPictureStyleNotification(persistId, notificationMessage.getContentTitle(context),
                                getNotificationText(context, persistId, notificationList), notificationMessage.actionURL, notificationMessage.largeImage, notificationMessage.dateSent, extras);
                    } else {
                        baseNotification = new BigTextStyleNotification(persistId, notificationMessage.getContentTitle(context),
                                getNotificationText(context, persistId, notificationList), notificationMessage.actionURL, notificationMessage.smallImage, notificationMessage.dateSent, extras);
                    }
                } else {
                    String[] contents = getContentTexts(context, notificationList);
                    baseNotification = new InboxStyleNotification(persistId, notificationMessage.actionURL,
                            getNotificationText(context, persistId, notificationList), contents, extras);
                    extras.putString(type.toString(), notificationMessage.group.type);

                    // track group based on type
                    trackDisplayGroup(notificationList.size(), notificationMessage.group.type);
                }
            }

            // intent that gets triggered when this notification is cleared, by a "clear all" event or an individual "x"
            Intent intent = new Intent(context, ClearNotificationReceiver.class);
            // The notification id is used both as the extra and as the request code, so each shade
            // entry has its own delete PendingIntent, and FLAG_CANCEL_CURRENT replaces any earlier
            // one for that id.
            intent.putExtra("extra_clear_id", baseNotification.notificationId);
            baseNotification.deleteIntent = PendingIntent.getBroadcast(context, baseNotification.notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            baseNotification.show(context);
            // The list is saved only after showing; for a deep link it is saved unchanged.
            persister.save(getPersistKey(persistId), notificationList);
        } else {
            // An empty content text is reported as "no message"; otherwise the uid check failed
            // and "bad uid" is reported.
            trackDroppedNotification(TextUtils.isEmpty(notificationMessage.getContentText(context)) ? "no message" : "bad uid",
                    notificationMessage.actionURL, notificationMessage.usage_event_type);
            Log.main.warn("unable to display notification: (uid=%s): %s [%s]",
                    notificationMessage.uid, notificationMessage, notificationMessage.actionURL);
        }
    }

    /**
     * Builds the group text from the group id and list size. Example: id 2 with four messages
     * gives the "shared with you, more" string with the first actor's name and 3. With two
     * messages both actors are named, and one message uses its own content text. For id 5, more
     * than one message gives the generic string with the count. Any other id returns null.
     */
    private static String getNotificationText(Context context, int persistId, List<NotificationMessage> list) {
        String text = null;
        switch (persistId) {
            case 2:
                switch (list.size()) {
                    case 1:
                        text = list.get(0).getContentText(context);
                        break;
                    case 2:
                        text = context.getString(R.string.shared_with_you_notification_group_text_two,
                                list.get(0).group.actor.name, list.get(1).group.actor.name);
                        break;
                    default:
                        // more than 2
                        text = context.getString(R.string.shared_with_you_notification_group_text_more,
                                list.get(0).group.actor.name, list.size() - 1);
                        break;
                }
                break;
            case 1:
                switch (list.size()) {
                    case 1:
                        text = list.get(0).getContentText(context);
                        break;
                    case 2:
                        text = context.getString(R.string.followed_you_notification_group_text_two,
                                list.get(0).group.actor.name, list.get(1).group.actor.name);
                        break;
                    default:
                        // more than 2
                        text = context.getString(R.string.followed_you_notification_group_text_more,
                                list.get(0).group.actor.name, list.size() - 1);
                        break;
                }
                break;
            case 5:
                switch (list.size()) {
                    case 1:
                        text = list.get(0).getContentText(context);
                        break;
                    default:
                        // more than 1
                        text = context.getString(R.string.flipboard_generic_notifications_group_text, list.size());
                        break;
                }
                break;
        }
        return text;
    }

    private static String[] getContentTexts(Context context, List<NotificationMessage> list) {
        // One line per stored message, in list order with the oldest first.
        final String[] contents = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            contents[i] = list.get(i).getContentText(context);
        }
        return contents;
    }

    private static void trackDroppedNotification(String reason, String url, String type) {
        // The drop reason goes into item_type alongside the message's URL and type.
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(method, "dropped")
                .set(UsageEvent.CommonEventData.url, url)
                .set(UsageEvent.CommonEventData.type, type)
                .set(item_type, reason)
                .submit();
    }

    private static void trackDisplayGroup(int number_shown, String type_shown) {
        // Records how many messages a grouped notification now shows and under which type.
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(method, "display_group")
                .set(UsageEvent.CommonEventData.number_items, number_shown)
                .set(UsageEvent.CommonEventData.type, type_shown)
                .submit();
    }
}
