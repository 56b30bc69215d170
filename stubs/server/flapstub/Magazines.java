package flapstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Magazines (v1/curator/*) and flips into them: v1/social/compose, v1/social/shareWithComment (Flap's
 * AddToMagazineRequest and ShareWithCommentRequest). A magazine's feed is "flipboard/magazine%2F<target>"; a flip is
 * a copy of the item or page flipped, posted by the user, with the caption as a status item it refers to.
 */
final class Magazines {
    static final class Magazine {
        final String target;
        final String ownerUid;
        final JsonObject json;
        /** Flips, newest first. */
        final List<JsonObject> items = new CopyOnWriteArrayList<>();
        final List<String> contributors = new CopyOnWriteArrayList<>();

        Magazine(String target, String ownerUid, JsonObject json) {
            this.target = target;
            this.ownerUid = ownerUid;
            this.json = json;
        }
    }

    private final FlapStubServer server;
    private final AtomicInteger nextMagazine = new AtomicInteger(1);
    private final AtomicInteger nextFlip = new AtomicInteger(1);
    /** Magazines in creation order, by target. */
    private final Map<String, Magazine> magazines = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    private final Map<String, JsonObject> flips = new ConcurrentHashMap<>();
    /** Contributor invite tokens handed out, to the target of their magazine. */
    private final Map<String, String> inviteTokens = new ConcurrentHashMap<>();

    Magazines(FlapStubServer server) {
        this.server = server;
    }

    void register(Map<String, Function<FlapStubServer.Req, Object>> routes) {
        routes.put("curator/createMagazine", this::create);
        routes.put("curator/magazines", req -> list(listJson(req.param("ownerid", req.uid()), req.param("ownerid", req.uid()).equals(req.uid()))));
        routes.put("curator/contributorMagazines", req -> list(contributorJson(req.param("contributorid", req.uid()))));
        routes.put("curator/editMagazine", this::edit);
        routes.put("curator/destroyMagazine", this::destroy);
        routes.put("curator/remove", this::remove);
        routes.put("curator/moveMagazineAfterMagazine", this::move);
        routes.put("curator/magazineContributors", this::contributors);
        routes.put("curator/removeContributor", this::removeContributor);
        routes.put("curator/acceptContributorInvite", this::acceptInvite);
        routes.put("social/compose", this::compose);
        routes.put("social/shareWithComment", this::shareWithComment);
        routes.put("social/shareList", this::shareList);
    }

    // ------------------------------------------------------------------------------------------------------------

    /** Creates a magazine from title, description, magazineVisibility (query or form); answers {success, magazine}. */
    private Object create(FlapStubServer.Req req) {
        Accounts.User user = server.accounts.user(req);
        if (user == null) {
            return FlapStubServer.fail(Accounts.ERR_NOT_LOGGED_IN, "Sign in to make a magazine");
        }
        String title = req.param("title");
        if (title == null || title.trim().isEmpty()) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "A magazine needs a title");
        }
        String target = "mag-" + nextMagazine.getAndIncrement();
        JsonObject json = new JsonObject();
        json.addProperty("title", title.trim());
        json.addProperty("description", req.param("description", ""));
        json.addProperty("remoteid", "flipboard/magazine%2F" + target);
        json.addProperty("magazineTarget", target);
        json.addProperty("feedType", "magazine");
        json.addProperty("service", "flipboard");
        json.addProperty("magazineVisibility", "private".equals(req.param("magazineVisibility")) ? "private" : "public");
        json.addProperty("magazineContributorsCanInviteOthers", false);
        json.addProperty("imageURL", server.content.imageUrl("magazine-" + target + ".png"));
        JsonObject author = new JsonObject();
        author.addProperty("userid", String.valueOf(user.uid));
        author.addProperty("authorDisplayName", user.realName);
        author.addProperty("authorUsername", user.username);
        author.addProperty("service", "flipboard");
        json.add("author", author);
        magazines.put(target, new Magazine(target, String.valueOf(user.uid), json));
        JsonObject answer = FlapStubServer.ok();
        answer.add("magazine", json);
        return answer;
    }

    /** The magazines of the owner, as JSON (Magazine form); others' private magazines are left out. */
    JsonArray listJson(String ownerUid, boolean own) {
        JsonArray list = new JsonArray();
        for (Magazine m : snapshot()) {
            if (m.ownerUid.equals(ownerUid) && (own || "public".equals(Content.str(m.json, "magazineVisibility")))) {
                list.add(m.json);
            }
        }
        return list;
    }

    private JsonArray contributorJson(String uid) {
        JsonArray list = new JsonArray();
        for (Magazine m : snapshot()) {
            if (m.contributors.contains(uid)) {
                list.add(m.json);
            }
        }
        return list;
    }

    private static JsonObject list(JsonArray magazines) {
        JsonObject answer = FlapStubServer.ok();
        answer.add("magazines", magazines);
        return answer;
    }

    List<Magazine> snapshot() {
        synchronized (magazines) {
            return new ArrayList<>(magazines.values());
        }
    }

    /** The magazine of a target or of a feed id ("flipboard/magazine%2F<target>", with or without "auth/"). */
    Magazine magazine(String targetOrId) {
        if (targetOrId == null) {
            return null;
        }
        String id = Content.strip(targetOrId);
        if (id.startsWith("flipboard/magazine%2F")) {
            id = id.substring("flipboard/magazine%2F".length());
        }
        return magazines.get(id);
    }

    /** A flip by its id (which is also its social id); null if none. */
    JsonObject flip(String id) {
        return id == null ? null : flips.get(id);
    }

    /** All flips of a user, newest first (the user's profile feed). */
    List<JsonObject> flipsBy(String uid, boolean includePrivate) {
        List<JsonObject> found = new ArrayList<>();
        for (Magazine m : snapshot()) {
            if (includePrivate || "public".equals(Content.str(m.json, "magazineVisibility"))) {
                for (JsonObject item : m.items) {
                    if (uid.equals(Content.str(item, "userid"))) {
                        found.add(item);
                    }
                }
            }
        }
        found.sort((a, b) -> Long.compare(b.get("dateCreated").getAsLong(), a.get("dateCreated").getAsLong()));
        return found;
    }

    private Magazine owned(FlapStubServer.Req req, String target) {
        Magazine m = magazine(target);
        return m != null && m.ownerUid.equals(req.uid()) ? m : null;
    }

    /** Edits title, description, visibility, category: GET key=..&value=.. pairs, or form fields. */
    private Object edit(FlapStubServer.Req req) {
        Magazine m = owned(req, req.param("target"));
        if (m == null) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No such magazine of yours");
        }
        List<String> keys = req.params("key");
        List<String> values = req.params("value");
        for (int i = 0; i < keys.size() && i < values.size(); i++) {
            set(m, keys.get(i), values.get(i));
        }
        for (String field : List.of("magazineVisibility", "title", "description", "magazineCategory", "magazineContributorsCanInviteOthers")) {
            if (req.form.containsKey(field)) {
                set(m, field, req.form.get(field).get(0));
            }
        }
        return FlapStubServer.ok();
    }

    private static void set(Magazine m, String key, String value) {
        switch (key) {
            case "magazineVisibility":
                m.json.addProperty(key, "private".equals(value) || "privateMagazine".equals(value) ? "private" : "public");
                break;
            case "magazineContributorsCanInviteOthers":
                m.json.addProperty(key, Boolean.parseBoolean(value));
                break;
            case "title":
            case "description":
            case "magazineCategory":
                if (value != null) {
                    m.json.addProperty(key, value);
                }
                break;
            default:
                break;
        }
    }

    private Object destroy(FlapStubServer.Req req) {
        Magazine m = owned(req, req.param("target"));
        if (m == null) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No such magazine of yours");
        }
        magazines.remove(m.target);
        for (JsonObject item : m.items) {
            flips.remove(Content.str(item, "id"));
        }
        return FlapStubServer.ok();
    }

    /** Removes a flip from a magazine (its owner, or the one who flipped it). */
    private Object remove(FlapStubServer.Req req) {
        Magazine m = magazine(req.param("target"));
        String oid = req.param("oid");
        if (m == null || oid == null) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No such magazine or item");
        }
        for (JsonObject item : m.items) {
            if (oid.equals(Content.str(item, "id"))) {
                if (!m.ownerUid.equals(req.uid()) && !req.uid().equals(Content.str(item, "userid"))) {
                    return FlapStubServer.fail(Accounts.ERR_NOT_LOGGED_IN, "You can't remove this item");
                }
                m.items.remove(item);
                flips.remove(Content.str(item, "id"));
                return FlapStubServer.ok();
            }
        }
        return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "The item is not in this magazine");
    }

    /** Moves magazine moveId to after anchorId in the owner's list. */
    private Object move(FlapStubServer.Req req) {
        Magazine moving = owned(req, req.param("moveId"));
        Magazine anchor = owned(req, req.param("anchorId"));
        if (moving == null || anchor == null) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No such magazine of yours");
        }
        synchronized (magazines) {
            List<Magazine> order = new ArrayList<>(magazines.values());
            order.remove(moving);
            order.add(order.indexOf(anchor) + 1, moving);
            magazines.clear();
            for (Magazine m : order) {
                magazines.put(m.target, m);
            }
        }
        return FlapStubServer.ok();
    }

    /** ContributorsResponse: {success, contributors: [Commentary]} (the owner first). */
    private Object contributors(FlapStubServer.Req req) {
        Magazine m = magazine(req.param("sectionid"));
        if (m == null) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No such magazine");
        }
        JsonArray list = new JsonArray();
        List<String> uids = new ArrayList<>();
        uids.add(m.ownerUid);
        uids.addAll(m.contributors);
        for (String uid : uids) {
            JsonObject c = new JsonObject();
            c.addProperty("type", "contributor");
            c.addProperty("service", "flipboard");
            c.addProperty("userid", uid);
            c.addProperty("authorDisplayName", server.accounts.displayName(uid));
            list.add(c);
        }
        JsonObject answer = FlapStubServer.ok();
        answer.add("contributors", list);
        return answer;
    }

    private Object removeContributor(FlapStubServer.Req req) {
        Magazine m = owned(req, req.param("target"));
        if (m == null || !m.contributors.remove(req.param("contributorid"))) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No such contributor");
        }
        return FlapStubServer.ok();
    }

    /**
     * The link inviting a contributor to the caller's magazine (of the section id), naming a new token for it: a
     * flipboard.com link of the magazine (resolved to its feed) with the token as inviteToken; null if none.
     */
    String inviteLink(FlapStubServer.Req req, String sectionId) {
        Magazine m = magazine(sectionId);
        if (m == null || !m.ownerUid.equals(req.uid()) && !m.contributors.contains(req.uid())) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        inviteTokens.put(token, m.target);
        return "https://flipboard.com/magazine/" + m.target + "?inviteToken=" + token;
    }

    /**
     * The invite (Invite form) a link opened as the magazine's feed brings back, for a signed-in user who isn't yet
     * a contributor of it: the magazine's target, title and owner, and the link's token; null if none.
     */
    JsonObject invite(FlapStubServer.Req req, String magazineId, String link) {
        Magazine m = magazine(magazineId);
        if (m == null || server.accounts.user(req) == null || m.ownerUid.equals(req.uid()) || m.contributors.contains(req.uid())) {
            return null;
        }
        String query = URI.create(link).getQuery();
        if (query == null || !query.startsWith("inviteToken=")) {
            return null;
        }
        JsonObject invite = new JsonObject();
        invite.addProperty("magazineTarget", m.target);
        invite.addProperty("service", "flipboard");
        invite.addProperty("title", Content.str(m.json, "title"));
        invite.addProperty("authorDisplayName", server.accounts.displayName(m.ownerUid));
        invite.addProperty("inviteToken", query.substring("inviteToken=".length()));
        return invite;
    }

    /** Makes the caller a contributor of the magazine (target) whose invite token (inviteToken) this server handed out. */
    private Object acceptInvite(FlapStubServer.Req req) {
        Magazine m = magazine(req.param("target"));
        String token = req.param("inviteToken");
        if (server.accounts.user(req) == null || m == null || token == null || !m.target.equals(inviteTokens.get(token))) {
            return FlapStubServer.Resp.json(403, FlapStubServer.fail(403, "No such invite"));
        }
        if (!m.ownerUid.equals(req.uid()) && !m.contributors.contains(req.uid())) {
            m.contributors.add(req.uid());
        }
        return FlapStubServer.ok();
    }

    // ------------------------------------------------------------------------------------------------------------
    // Flips

    /** v1/social/compose: message, service, url, sectionid, target (magazine targets, then services); result = flip id. */
    private Object compose(FlapStubServer.Req req) {
        List<String> targets = req.params("target");
        String flipped = null;
        for (String target : targets) {
            Magazine m = magazine(target);
            if (m != null) {
                Object result = flipInto(req, m, null, req.param("url"), req.param("message"));
                if (result instanceof JsonObject && !((JsonObject) result).has("id")) {
                    return result; // refusal
                }
                flipped = Content.str((JsonObject) result, "id");
            }
        }
        if (flipped == null) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No magazine to flip into");
        }
        JsonObject answer = FlapStubServer.ok();
        answer.addProperty("result", flipped);
        return answer;
    }

    /** v1/social/shareList: the share targets of a service (SectionListResult); Flipboard's are the magazines one can flip into. */
    private Object shareList(FlapStubServer.Req req) {
        JsonArray results = new JsonArray();
        if ("flipboard".equals(req.param("service", "flipboard"))) {
            for (Magazine m : snapshot()) {
                if (m.ownerUid.equals(req.uid()) || m.contributors.contains(req.uid())) {
                    JsonObject target = new JsonObject();
                    target.addProperty("remoteid", Content.str(m.json, "remoteid"));
                    target.addProperty("title", Content.str(m.json, "title"));
                    target.addProperty("service", "flipboard");
                    results.add(target);
                }
            }
        }
        JsonObject answer = FlapStubServer.ok();
        answer.add("results", results);
        return answer;
    }

    /** Flap's AddToMagazineRequest (target, oid, url) and ShareWithCommentRequest (oid, text, service, target, url). */
    private Object shareWithComment(FlapStubServer.Req req) {
        String service = req.param("service", "flipboard");
        List<String> targets = req.params("target");
        if (!"flipboard".equals(service)) {
            Accounts.User user = server.accounts.user(req);
            if (user == null || !user.services.containsKey(service)) {
                JsonObject relogin = FlapStubServer.fail(1100, "Sign in to " + service + " again");
                relogin.addProperty("action", "relogin");
                return relogin;
            }
            return FlapStubServer.ok(); // shared to the outside service; nothing of it is kept here
        }
        JsonObject last = null;
        for (String target : targets) {
            Magazine m = magazine(target);
            if (m == null) {
                return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No such magazine: " + target);
            }
            Object result = flipInto(req, m, req.param("oid"), req.param("url"), req.param("text"));
            if (!((JsonObject) result).has("id")) {
                return result;
            }
            last = (JsonObject) result;
        }
        if (last == null) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No magazine to flip into");
        }
        JsonObject answer = FlapStubServer.ok();
        answer.addProperty("id", Content.str(last, "id"));
        answer.add("result", last);
        return answer;
    }

    /** Adds a flip of the item (by oid) or page (by url) to the magazine; answers the flip, or a refusal. */
    private Object flipInto(FlapStubServer.Req req, Magazine m, String oid, String url, String caption) {
        Accounts.User user = server.accounts.user(req);
        if (user == null) {
            return FlapStubServer.fail(Accounts.ERR_NOT_LOGGED_IN, "Sign in to flip");
        }
        if (!m.ownerUid.equals(req.uid()) && !m.contributors.contains(req.uid())) {
            return FlapStubServer.fail(Accounts.ERR_NOT_LOGGED_IN, "You can't flip into this magazine");
        }
        JsonObject original = server.content.item(oid);
        if (original == null) {
            original = flip(oid);
        }
        if (original == null) {
            original = server.content.item(url);
        }
        String id = "flip-" + nextFlip.getAndIncrement();
        JsonObject item;
        if (original != null) {
            item = new JsonParser().parse(FlapStubServer.GSON.toJson(original)).getAsJsonObject();
            item.remove("referredByItems");
        } else if (url != null && !url.isEmpty()) {
            item = new JsonObject();
            item.addProperty("type", "post");
            item.addProperty("title", pageTitle(url));
            item.addProperty("sourceURL", url);
            item.addProperty("sourceDomain", host(url));
        } else if (caption != null && !caption.trim().isEmpty()) {
            item = new JsonObject();
            item.addProperty("type", "status");
            item.addProperty("text", caption.trim());
            item.addProperty("sourceURL", server.baseUrl() + "article/" + id);
        } else {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "Nothing to flip");
        }
        long now = FlapStubServer.now();
        item.addProperty("id", id);
        item.addProperty("flipboardSocialId", id); // one id for the flip, its likes and its comments
        item.addProperty("service", "flipboard");
        item.addProperty("userid", String.valueOf(user.uid));
        item.addProperty("postedBy", user.realName);
        item.addProperty("dateCreated", now);
        item.addProperty("sectionID", Content.str(m.json, "remoteid"));
        item.addProperty("magazineTarget", m.target);
        item.addProperty("magazineVisibility", Content.str(m.json, "magazineVisibility"));
        if (caption != null && !caption.trim().isEmpty() && !"status".equals(Content.str(item, "type"))) {
            JsonObject status = new JsonObject();
            status.addProperty("type", "status");
            status.addProperty("service", "flipboard");
            status.addProperty("text", caption.trim());
            status.addProperty("userid", String.valueOf(user.uid));
            status.addProperty("authorDisplayName", user.realName);
            status.addProperty("authorUsername", user.username);
            status.addProperty("dateCreated", now);
            JsonArray links = new JsonArray();
            links.add(server.accounts.authorLink(String.valueOf(user.uid)));
            status.add("sectionLinks", links);
            JsonArray referredBy = new JsonArray();
            referredBy.add(status);
            item.add("referredByItems", referredBy);
        }
        m.items.add(0, item);
        flips.put(id, item);
        if (!m.json.has("image") && item.has("image")) {
            m.json.add("image", item.get("image"));
            m.json.addProperty("imageURL", item.getAsJsonObject("image").get("mediumURL").getAsString());
        }
        return item;
    }

    private static String host(String url) {
        try {
            String host = URI.create(url).getHost();
            return host != null ? host : url;
        } catch (IllegalArgumentException e) {
            return url;
        }
    }

    private static String pageTitle(String url) {
        try {
            URI uri = URI.create(url);
            String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("/+$", "");
            String last = path.substring(path.lastIndexOf('/') + 1).replace('-', ' ').replace('_', ' ');
            return last.isEmpty() ? host(url) : last;
        } catch (IllegalArgumentException e) {
            return url;
        }
    }
}
