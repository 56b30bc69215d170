/*
 * Push notification payload with display text, images, tracking ids, expiry and a group that
 * records who acted and how. getContentTitle falls back to a localized default when title is
 * empty. getContentText builds a localized sentence naming the actor for the two known group types
 * and otherwise returns the raw alert. Actor.isMuted asks the current user whether the actor's
 * numeric uid, as a string, is muted.
 */
package flipboard.model;

import android.content.Context;
import android.text.TextUtils;

import flipboard.app.R;
import flipboard.json.JsonSerializable;
import flipboard.service.FlipboardManager;
import flipboard.service.User;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class NotificationMessage extends JsonSerializable {
    public String uid;
    public String title;
    public String alert;
    public String actionURL;
    public String smallImage;
    public String largeImage;
    public String serviceMsgId;
    public Group group;
    public String ignoreUid;
    public long dateSent;
    public String flab_cell_id;
    public String flab_experiment_id;
    public long expireAt;
    public String usage_event_type;

    public NotificationMessage() {
        // Messages built with this constructor start with a non-null group, so group.type can be
        // read at once.
        this.group = new Group();
    }

    public String getContentTitle(Context context) {
        String contentTitle = TextUtils.isEmpty(title) ? context.getString(R.string.notification_title) : title;
        return contentTitle;
    }

    public String getContentText(Context context) {
        String contentText = null;
        if (isOfKnownType()) {
            switch (group.type) {
                case Group.GROUP_TYPE_FOLLOWED:
                    // Known types read group.actor.name, so they need a non-null actor.
                    contentText = context.getString(R.string.notification_followed_user_description, group.actor.name);
                    break;
                case Group.GROUP_TYPE_SHARED:
                    contentText = context.getString(R.string.notification_shared_item_description, group.actor.name);
                    break;
            }
        } else {
            // Unknown or null types show alert, which may itself be null.
            contentText = alert;
        }
        return contentText;
    }

    public boolean isOfKnownType() {
        // contains compares with equals, so a null type is simply not a known one.
        return Arrays.asList(Group.GROUP_TYPE_FOLLOWED, Group.GROUP_TYPE_SHARED).contains(group.type);
    }

    public static class Group {
        public static final String GROUP_TYPE_FOLLOWED = "followedYou";
        public static final String GROUP_TYPE_SHARED = "sharedWithYou";

        public Actor actor;
        public String type;

        /**
         * Source-retained marker for values that take one of the GROUP_TYPE_ strings.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface GroupType {
        }

        public static class Actor {
            public String name;
            public long uid;
            public String image;

            public boolean isMuted() {
                User user = FlipboardManager.INSTANCE.getUser();
                // The long uid becomes its decimal string for the lookup; for example, 42 becomes
                // "42".
                String userId = String.valueOf(uid);
                return user.isAuthorMuted(userId);
            }
        }
    }
}
