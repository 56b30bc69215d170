/*
 * Collects recent context for crash reports: the newest network request URLs, the last screen,
 * section and item seen, and a breadcrumb trail. Both histories drop their oldest entry once full,
 * so they keep only a sliding window of the newest values. getUserIdForCrash returns the screen
 * name of the user's flipboard account when one exists, otherwise the user's uid.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.User;

import java.util.LinkedList;
import java.util.Queue;

public class CrashInfo extends JsonSerializable {

    public final LinkedList<String> networkRequestUrls = new LinkedList<>();
    public String lastEnteredScreen;
    public String lastSectionId;
    public String lastItemId;
    public String lastItemSectionId;
    public String lastItemSourceUrl;
    public final Breadcrumbs breadcrumbs = new Breadcrumbs();

    public void trackNetworkUrl(String url) {
        // keep last 7 network request URLs
        synchronized (networkRequestUrls) {
            if (networkRequestUrls.size() >= 7) {
                // poll removes the head, the oldest entry; after 8 calls the list holds the URLs
                // from calls 2 through 8.
                networkRequestUrls.poll();
            }
            networkRequestUrls.offer(url);
        }
    }

    public static String getUserIdForCrash() {
        User user = FlipboardManager.INSTANCE.getUser();
        Account flipboardAccount = user.getAccountForService("flipboard");
        return flipboardAccount != null ? flipboardAccount.userService.screenname : user.uid;
    }

    public static class Breadcrumbs extends JsonSerializable {
        public final Queue<String> crumbs = new LinkedList<>();

        public void add(String bc) {
            // keep last 20 breadcrumbs
            if (crumbs.size() >= 20) {
                crumbs.poll();
            }
            crumbs.offer(bc);
        }
    }
}
