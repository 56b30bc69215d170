package flapstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * The social calls (v1/social/*, v1/flipboard/negativePreferences): likes, comments and the commentary of items,
 * follows, blocks, flags, negative preferences, read later, read marks, push tokens, and the notifications these
 * make for the users they concern (the notifications section and its unread count).
 */
final class Social {
    static final String NOTIFICATIONS_ID = "auth/flipboard/curator%2Fnotifications";

    private final FlapStubServer server;
    private final AtomicInteger nextId = new AtomicInteger(1);
    /** User keys that liked each item (by social id), in order. */
    private final Map<String, Set<String>> likes = new ConcurrentHashMap<>();
    /** Comments (Commentary form) on each item, by social id. */
    private final Map<String, List<JsonObject>> comments = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> follows = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> blocks = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> negativePreferences = new ConcurrentHashMap<>();
    /** What each user saved to a read-later service: {service, url, title, time}. */
    final Map<String, List<JsonObject>> saved = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> pushTokens = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> read = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> votes = new ConcurrentHashMap<>();
    /** User keys that shared each item (by social id). */
    private final Map<String, Set<String>> shares = new ConcurrentHashMap<>();
    /** Short links handed out: code to {url, type}. */
    private final Map<String, String[]> shortLinks = new ConcurrentHashMap<>();
    /** Flags sent about items, comments, users and magazines. */
    final List<JsonObject> flags = Collections.synchronizedList(new ArrayList<>());
    /** Notification items (FeedItem form) of each user, newest first, and how many are unread. */
    private final Map<String, List<JsonObject>> notifications = new ConcurrentHashMap<>();
    private final Map<String, Integer> unread = new ConcurrentHashMap<>();

    Social(FlapStubServer server) {
        this.server = server;
    }

    void register(Map<String, Function<FlapStubServer.Req, Object>> routes) {
        routes.put("social/like", req -> like(req, true));
        routes.put("social/unlike", req -> like(req, false));
        routes.put("social/comments", req -> commentary(req.params("oid"), "comments"));
        routes.put("social/*", req -> commentary(req.params("oid"), req.segments.get(2)));
        routes.put("social/commentary", req -> commentary(req.params("oid"), "all"));
        routes.put("social/activity", req -> commentary(req.params("oid"), "all"));
        routes.put("social/reply", this::reply);
        routes.put("social/replyRemove", this::replyRemove);
        routes.put("social/vote", this::vote);
        routes.put("social/follow", req -> follow(req, true));
        routes.put("social/unfollow", req -> follow(req, false));
        routes.put("social/followers", req -> userList(req, followersOf(req.param("serviceUserid", req.uid()))));
        routes.put("social/following", req -> userList(req, new ArrayList<>(set(follows, key(req.param("serviceUserid"), req)))));
        routes.put("social/block", req -> block(req, true));
        routes.put("social/unblock", req -> block(req, false));
        routes.put("social/blocks", this::blocks);
        routes.put("social/flagItem", this::flag);
        routes.put("flipboard/negativePreferences", this::negativePreference);
        routes.put("social/save", this::save);
        routes.put("social/read", this::markRead);
        routes.put("social/unreadCount", this::unreadCount);
        routes.put("social/share", this::share);
        routes.put("social/shortenURL", req -> shorten(req, req.param("url"), "url"));
        routes.put("social/shortenSection", req -> "inviteToContribute".equals(req.param("createAction"))
                ? shortenInvite(req) : shorten(req, req.param("sectionid"), "section"));
        routes.put("social/lengthenURL", this::lengthen);
        routes.put("social/registerNotification", req -> pushToken(req, true));
        routes.put("social/unregisterNotification", req -> pushToken(req, false));
    }

    void moveGuestData(String guestKey, String uid) {
        for (Map<String, ? extends Object> map : List.of(follows, blocks, negativePreferences, saved, pushTokens, read)) {
            @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) map;
            Object value = m.remove(guestKey);
            if (value != null) {
                m.putIfAbsent(uid, value);
            }
        }
        for (Set<String> likers : likes.values()) {
            synchronized (likers) {
                if (likers.remove(guestKey)) {
                    likers.add(uid);
                }
            }
        }
    }

    private static <T> Set<T> set(Map<String, Set<T>> map, String key) {
        return map.computeIfAbsent(key, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
    }

    private static <T> List<T> list(Map<String, List<T>> map, String key) {
        return map.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** The key of a user given by id, or the caller's own key when no id is given. */
    private static String key(String userId, FlapStubServer.Req req) {
        return userId == null || userId.isEmpty() || userId.equals(req.uid()) ? req.userKey() : userId;
    }

    // ------------------------------------------------------------------------------------------------------------
    // Likes and comments

    private Object like(FlapStubServer.Req req, boolean like) {
        String oid = req.param("oid");
        if (oid == null) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No item");
        }
        Set<String> likers = set(likes, oid);
        boolean changed = like ? likers.add(req.userKey()) : likers.remove(req.userKey());
        if (like && changed) {
            notifyOwner(oid, req, "like", null);
        }
        return FlapStubServer.ok();
    }

    boolean isLiked(String oid, String userKey) {
        Set<String> likers = likes.get(oid);
        return likers != null && likers.contains(userKey);
    }

    /** Items (social ids) the user liked, most recent last. */
    List<String> likedBy(String userKey) {
        List<String> liked = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : likes.entrySet()) {
            if (e.getValue().contains(userKey)) {
                liked.add(e.getKey());
            }
        }
        return liked;
    }

    private Object reply(FlapStubServer.Req req) {
        String oid = req.param("oid");
        String text = req.param("text");
        if (oid == null || text == null || text.trim().isEmpty()) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "A comment needs text");
        }
        if (server.accounts.user(req) == null) {
            return FlapStubServer.fail(Accounts.ERR_NOT_LOGGED_IN, "Sign in to comment");
        }
        JsonObject comment = author(req.uid());
        comment.addProperty("id", "comment-" + nextId.getAndIncrement());
        comment.addProperty("type", "comment");
        comment.addProperty("text", text.trim());
        comment.addProperty("dateCreated", FlapStubServer.now());
        comment.addProperty("canDelete", true);
        JsonArray links = new JsonArray();
        for (String link : req.params("link")) {
            links.add(link);
        }
        if (links.size() > 0) {
            comment.add("mentions", links);
        }
        list(comments, oid).add(comment);
        notifyOwner(oid, req, "comment", text.trim());
        JsonObject answer = FlapStubServer.ok();
        JsonObject result = new JsonObject();
        result.addProperty("id", comment.get("id").getAsString());
        result.addProperty("oid", oid);
        answer.add("result", result);
        return answer;
    }

    private Object replyRemove(FlapStubServer.Req req) {
        String oid = req.param("oid");
        String target = req.param("target");
        List<JsonObject> onItem = oid == null ? null : comments.get(oid);
        if (onItem != null) {
            synchronized (onItem) {
                for (JsonObject c : onItem) {
                    if (c.get("id").getAsString().equals(target)) {
                        // a comment is removed by its author or by the owner of the item
                        if (!req.uid().equals(Content.str(c, "userid")) && !req.uid().equals(ownerOf(oid))) {
                            return FlapStubServer.fail(Accounts.ERR_NOT_LOGGED_IN, "You can't remove this comment");
                        }
                        onItem.remove(c);
                        JsonObject answer = FlapStubServer.ok();
                        answer.add("result", new JsonObject());
                        return answer;
                    }
                }
            }
        }
        return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No such comment");
    }

    private Object vote(FlapStubServer.Req req) {
        String oid = req.param("oid");
        String vote = req.param("vote", "none");
        if (oid == null) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No comment");
        }
        Map<String, String> onComment = votes.computeIfAbsent(oid, k -> new ConcurrentHashMap<>());
        if ("none".equals(vote)) {
            onComment.remove(req.userKey());
        } else {
            onComment.put(req.userKey(), vote);
        }
        return FlapStubServer.ok();
    }

    /** CommentaryResult for the items: their likes (for "likes"/"all") and comments (for "comments"/"all"). */
    private Object commentary(List<String> oids, String kind) {
        JsonObject answer = FlapStubServer.ok();
        JsonArray items = new JsonArray();
        for (String oid : oids) {
            items.add(commentaryItem(oid, kind));
        }
        answer.add("items", items);
        return answer;
    }

    JsonObject commentaryItem(String oid, String kind) {
        JsonObject item = new JsonObject();
        item.addProperty("id", oid);
        JsonArray commentary = new JsonArray();
        List<String> likers;
        Set<String> likeSet = likes.getOrDefault(oid, Collections.emptySet());
        synchronized (likeSet) {
            likers = new ArrayList<>(likeSet);
        }
        List<JsonObject> onItem = new ArrayList<>(comments.getOrDefault(oid, Collections.emptyList()));
        if (kind.equals("likes") || kind.equals("all")) {
            for (String liker : likers) {
                JsonObject like = author(liker.startsWith("guest:") ? "0" : liker);
                like.addProperty("type", "like");
                like.addProperty("id", "like-" + oid + "-" + liker);
                commentary.add(like);
            }
        }
        if (kind.equals("comments") || kind.equals("all")) {
            for (JsonObject c : onItem) {
                commentary.add(c);
            }
        }
        item.add("commentary", commentary);
        item.addProperty("likeCount", likers.size());
        item.addProperty("commentCount", onItem.size());
        item.addProperty("shareCount", shares.getOrDefault(oid, Collections.emptySet()).size());
        item.addProperty("ttl", 60);
        return item;
    }

    /** A Commentary/Author JSON of the user. */
    private JsonObject author(String uid) {
        JsonObject a = new JsonObject();
        Accounts.User user = server.accounts.user(uid);
        a.addProperty("service", "flipboard");
        a.addProperty("userid", uid);
        a.addProperty("authorDisplayName", user != null ? user.realName : "Guest");
        if (user != null) {
            a.addProperty("authorUsername", user.username);
            a.add("authorImage", FlapStubServer.image(server.accounts.avatar(user), Images.WIDTH, Images.HEIGHT));
            JsonArray links = new JsonArray();
            links.add(server.accounts.authorLink(uid));
            a.add("sectionLinks", links);
        }
        a.addProperty("dateCreated", FlapStubServer.now());
        return a;
    }

    private Object share(FlapStubServer.Req req) {
        String oid = req.param("oid");
        if (oid == null) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No item");
        }
        set(shares, oid).add(req.userKey());
        return FlapStubServer.ok();
    }

    /** Short links (ShortenURLResponse / ShortenSectionResponse): result is <base>s/<code>, one code a target (the app asks for two at once). */
    private synchronized Object shorten(FlapStubServer.Req req, String target, String type) {
        if (target == null || target.isEmpty()) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "Nothing to shorten");
        }
        String code = Integer.toString(shortLinks.size() + 1, 36);
        shortLinks.put(code, new String[]{target, type});
        String shortUrl = server.baseUrl() + "s/" + code;
        JsonObject answer = FlapStubServer.ok();
        answer.addProperty("result", shortUrl);
        answer.addProperty("permalink", shortUrl);
        JsonObject meta = new JsonObject();
        meta.addProperty("url", target);
        meta.addProperty("permalink", shortUrl);
        answer.add("meta", meta);
        return answer;
    }

    /** shortenSection with createAction inviteToContribute: result is the magazine's invite link, meta.permalink its short link. */
    private Object shortenInvite(FlapStubServer.Req req) {
        String link = server.magazines.inviteLink(req, req.param("sectionid"));
        if (link == null) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No magazine of yours to invite to");
        }
        JsonObject answer = (JsonObject) shorten(req, link, "url");
        answer.addProperty("result", link);
        return answer;
    }

    /** LengthenURLResponse: {success, result: {url, type, link}} for a short link this server handed out. */
    private Object lengthen(FlapStubServer.Req req) {
        String url = req.param("url", "");
        String[] target = shortLinks.get(url.substring(url.lastIndexOf('/') + 1));
        if (!url.startsWith(server.baseUrl() + "s/") || target == null) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "Not a short link of this server");
        }
        JsonObject answer = FlapStubServer.ok();
        JsonObject result = new JsonObject();
        // a section's link is the app's own link that opens it, any other the URL that was shortened
        result.addProperty("url", "section".equals(target[1]) ? "flipboard://showSection/" + URLEncoder.encode(target[0], StandardCharsets.UTF_8) : target[0]);
        result.addProperty("type", target[1]);
        result.addProperty("link", target[0]);
        answer.add("result", result);
        return answer;
    }

    // ------------------------------------------------------------------------------------------------------------
    // Follows and blocks

    private Object follow(FlapStubServer.Req req, boolean follow) {
        List<String> ids = req.params("serviceUserid");
        if (ids.isEmpty()) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No user to follow");
        }
        Set<String> following = set(follows, req.userKey());
        for (String id : ids) {
            if (id.equals(req.uid())) {
                continue;
            }
            if (follow) {
                if (following.add(id)) {
                    notify(id, req.uid(), "follow", null, null);
                }
            } else {
                following.remove(id);
            }
        }
        return FlapStubServer.ok();
    }

    boolean isFollowing(String userKey, String userId) {
        return set(follows, userKey).contains(userId);
    }

    private List<String> followersOf(String userId) {
        List<String> followers = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : follows.entrySet()) {
            if (e.getValue().contains(userId) && !e.getKey().startsWith("guest:")) {
                followers.add(e.getKey());
            }
        }
        return followers;
    }

    /** UserListResult: {success, items: [FeedSectionLink], pageKey}. */
    private Object userList(FlapStubServer.Req req, List<String> userIds) {
        JsonObject answer = FlapStubServer.ok();
        JsonArray items = new JsonArray();
        for (String id : userIds) {
            items.add(server.accounts.userLink(id, isFollowing(req.userKey(), id)));
        }
        answer.add("items", items);
        return answer;
    }

    private Object block(FlapStubServer.Req req, boolean block) {
        List<String> ids = req.params("serviceUserid");
        if (ids.isEmpty()) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No user to block");
        }
        Set<String> blocked = set(blocks, req.userKey());
        for (String id : ids) {
            if (block) {
                blocked.add(id);
                set(follows, req.userKey()).remove(id);
            } else {
                blocked.remove(id);
            }
        }
        return FlapStubServer.ok();
    }

    Set<String> blockedBy(String userKey) {
        return set(blocks, userKey);
    }

    /** BlockedUsersResponse: {success, items: [FeedSectionLink]}. */
    private Object blocks(FlapStubServer.Req req) {
        JsonObject answer = FlapStubServer.ok();
        JsonArray items = new JsonArray();
        List<String> blocked;
        Set<String> set = set(blocks, req.userKey());
        synchronized (set) {
            blocked = new ArrayList<>(set);
        }
        for (String id : blocked) {
            items.add(server.accounts.userLink(id, false));
        }
        answer.add("items", items);
        return answer;
    }

    // ------------------------------------------------------------------------------------------------------------
    // Flags, negative preferences, read later, read marks, push tokens

    private Object flag(FlapStubServer.Req req) {
        String type = req.param("type");
        if (type == null) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No reason given");
        }
        JsonObject flag = new JsonObject();
        flag.addProperty("by", req.userKey());
        for (String name : List.of("oid", "section", "url", "type", "commentid")) {
            if (req.param(name) != null) {
                flag.addProperty(name, req.param(name));
            }
        }
        flag.addProperty("time", FlapStubServer.now());
        flags.add(flag);
        return FlapStubServer.ok();
    }

    private Object negativePreference(FlapStubServer.Req req) {
        String type = req.param("type");
        String entity = req.param("entity");
        if (type == null || entity == null) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No type or entity");
        }
        List<JsonObject> prefs = list(negativePreferences, req.userKey());
        synchronized (prefs) {
            prefs.removeIf(p -> type.equals(Content.str(p, "type")) && entity.equals(Content.str(p, "entity")));
            if (!"true".equals(req.param("undo"))) {
                JsonObject pref = new JsonObject();
                pref.addProperty("type", type);
                pref.addProperty("entity", entity);
                pref.addProperty("context", req.param("context"));
                pref.addProperty("ts", req.param("ts", String.valueOf(FlapStubServer.now())));
                prefs.add(pref);
            }
        }
        return FlapStubServer.ok();
    }

    /** Whether the user's negative preferences or blocks hide the item (by its id, source, domain or author). */
    boolean hides(String userKey, JsonObject item) {
        if (blockedBy(userKey).contains(Content.str(item, "userid"))) {
            return true;
        }
        List<JsonObject> prefs = negativePreferences.get(userKey);
        if (prefs == null) {
            return false;
        }
        synchronized (prefs) {
            for (JsonObject p : prefs) {
                String entity = Content.str(p, "entity");
                if (entity.equals(Content.str(item, "id")) || entity.equals(Content.str(item, "flipboardSocialId"))
                        || entity.equals(Content.str(item, "sourceURL")) || entity.equals(Content.str(item, "sourceDomain"))
                        || entity.equals(Content.str(item, "sectionID")) || entity.equals(Content.str(item, "authorDisplayName"))
                        || entity.equals(Content.str(item, "userid"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private Object save(FlapStubServer.Req req) {
        String service = req.param("service");
        String url = req.param("url");
        if (service == null || url == null) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No service or url");
        }
        Accounts.User user = server.accounts.user(req);
        if (user == null || !user.readLater.containsKey(service)) {
            JsonObject relogin = FlapStubServer.fail(1100, "Sign in to " + service + " first");
            relogin.addProperty("action", "relogin");
            return relogin;
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("service", service);
        entry.addProperty("url", url);
        entry.addProperty("title", req.param("title"));
        entry.addProperty("time", FlapStubServer.now());
        list(saved, req.userKey()).add(entry);
        return FlapStubServer.ok();
    }

    private Object markRead(FlapStubServer.Req req) {
        Set<String> readIds = set(read, req.userKey());
        readIds.addAll(req.params("read"));
        readIds.removeAll(req.params("unread"));
        if (NOTIFICATIONS_ID.equals(req.param("sectionid")) || Content.strip(NOTIFICATIONS_ID).equals(req.param("sectionid"))) {
            unread.remove(req.userKey());
        }
        return FlapStubServer.ok();
    }

    boolean isRead(String userKey, String itemId) {
        Set<String> readIds = read.get(userKey);
        return readIds != null && readIds.contains(itemId);
    }

    private Object pushToken(FlapStubServer.Req req, boolean register) {
        String token = req.param("registrationId");
        if (token == null) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No registration id");
        }
        if (register) {
            set(pushTokens, req.userKey()).add(token);
        } else {
            set(pushTokens, req.userKey()).remove(token);
        }
        return FlapStubServer.ok();
    }

    // ------------------------------------------------------------------------------------------------------------
    // Notifications

    /** UnreadNotificationsResponse: {success, unreadcounts: {<notifications section id>: n}}. */
    private Object unreadCount(FlapStubServer.Req req) {
        JsonObject answer = FlapStubServer.ok();
        JsonObject counts = new JsonObject();
        counts.addProperty(NOTIFICATIONS_ID, unread.getOrDefault(req.userKey(), 0));
        answer.add("unreadcounts", counts);
        return answer;
    }

    /** The user's notification items, newest first; reading them clears the unread count. */
    List<JsonObject> takeNotifications(String userKey) {
        unread.remove(userKey);
        List<JsonObject> list = list(notifications, userKey);
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private String ownerOf(String oid) {
        JsonObject flip = server.magazines.flip(oid);
        return flip == null ? null : Content.str(flip, "userid");
    }

    /** Tells the owner of a flipped item that someone liked or commented on it. */
    private void notifyOwner(String oid, FlapStubServer.Req req, String what, String text) {
        String owner = ownerOf(oid);
        if (owner != null && !owner.equals(req.uid())) {
            notify(owner, req.uid(), what, text, server.magazines.flip(oid));
        }
    }

    private void notify(String userId, String fromUid, String what, String text, JsonObject about) {
        if (fromUid.equals("0") || server.accounts.user(userId) == null) {
            return;
        }
        String name = server.accounts.displayName(fromUid);
        JsonObject n = new JsonObject();
        n.addProperty("type", "post");
        n.addProperty("notificationType", what);
        n.addProperty("id", "notification-" + nextId.getAndIncrement());
        n.addProperty("service", "flipboard");
        n.addProperty("userid", fromUid);
        n.addProperty("authorDisplayName", name);
        n.addProperty("dateCreated", FlapStubServer.now());
        String sentence = what.equals("follow") ? name + " is now following you"
                : what.equals("like") ? name + " liked your flip" + titleOf(about)
                : name + " commented on your flip" + titleOf(about) + ": " + text;
        n.addProperty("title", sentence);
        n.addProperty("text", sentence);
        if (about != null) {
            n.add("refersTo", about);
        }
        JsonObject link = server.accounts.userLink(fromUid, false);
        JsonArray links = new JsonArray();
        links.add(link);
        n.add("sectionLinks", links);
        list(notifications, userId).add(0, n);
        unread.merge(userId, 1, Integer::sum);
    }

    private static String titleOf(JsonObject item) {
        String title = item == null ? null : Content.str(item, "title");
        return title == null ? "" : " \"" + title + "\"";
    }

}
