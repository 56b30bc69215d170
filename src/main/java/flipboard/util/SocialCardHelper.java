/*
 * Seeds a set with the user's Twitter screen name, so each name is added once and the user's own
 * name is skipped; the author comes first, then section-link usernames in list order.
 */
package flipboard.util;

import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;

import java.util.HashSet;
import java.util.Set;

/**
 * Builds the "@user " mention text for social cards, skipping the user's own Twitter name.
 */
public class SocialCardHelper {
    public static String buildMentionText(FeedItem item) {
        Set<String> mentions = new HashSet<>();
        StringBuilder sb = new StringBuilder();
        Account twt = FlipboardManager.INSTANCE.getUser().getAccountForService("twitter");
        if (twt != null) {
            mentions.add(twt.userService.screenname);
        }
        if (item.getAuthorUsername() != null) {
            String name = item.getAuthorUsername();
            // add returns false for a name already in the set, which is what skips duplicates and
            // the user's own name.
            if (mentions.add(name)) {
                sb.append(Format.format("@%s ", name));
            }
        }

        if (item.getSectionLinks() != null) {
            for (FeedSectionLink link : item.getSectionLinks()) {
                if (link.username != null) {
                    String name = link.username;
                    if (mentions.add(name)) {
                        sb.append(Format.format("@%s ", name));
                    }
                }
            }
        }
        return sb.toString();
    }
}
