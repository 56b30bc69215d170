/*
 * Hides a flagged item by adding its URL to the user's hidden URLs in the user state; apply
 * reports whether that state changed.
 */
package flipboard.service;

import flipboard.model.FeedItem;
import flipboard.model.UserState;

/**
 * Hides a flagged (reported) item from the user: its URL joins the user's hidden URLs.
 */
public class UserFlagItemAction implements User.StateChanger {
    private final User user;
    private final String url;
    private final FeedItem item;

    public UserFlagItemAction(User user, String url, FeedItem item) {
        this.user = user;
        this.url = url;
        this.item = item;
    }

    @Override
    public boolean apply() {
        UserState state = user.userState;
        // With no URL or no loaded state there is nothing to hide, and false tells the caller the
        // state is untouched.
        if (url == null || state == null) {
            return false;
        }
        // The result of addHiddenURL decides both whether a log line is written and what apply
        // returns.
        boolean changed = state.addHiddenURL(url);
        if (changed) {
            User.log.info("hid flagged item %s (%s)", item != null ? item.getId() : null, url);
        }
        return changed;
    }
}
