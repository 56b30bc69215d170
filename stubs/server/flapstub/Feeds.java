package flapstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * The feed update (v1/users/updateFeed/<uid>?sections=a,b&pageKey=a:<key>&limit=n) and the section search
 * (v1/social/sectionSearch). The update answers one JSON object a line: for each section, a "metadata" item with the
 * section, the page of items (the last one carries nextPageKey when there is more), and a "metadata" item with EOS.
 */
final class Feeds {
    static final int DEFAULT_LIMIT = 10; // config.json FeedFetchInitialItemCount
    static final String COVER_STORIES = "auth/flipboard/coverstories";
    static final String LIKES = "flipboard/curator%2Flikes";
    static final String RESOLVE = "resolve/flipboard/";

    private final FlapStubServer server;

    Feeds(FlapStubServer server) {
        this.server = server;
    }

    void register(Map<String, Function<FlapStubServer.Req, Object>> routes) {
        routes.put("users/updateFeed", this::updateFeed);
        routes.put("social/sectionSearch", this::search);
        routes.put("social/sectionList", this::sectionList);
    }

    private Object updateFeed(FlapStubServer.Req req) {
        List<String> ids = new ArrayList<>();
        for (String value : req.params("sections")) {
            for (String id : value.split(",")) {
                if (!id.isEmpty() && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        Map<String, Integer> offsets = new LinkedHashMap<>();
        for (String pageKey : req.params("pageKey")) {
            int colon = pageKey.lastIndexOf(':');
            if (colon > 0) {
                try {
                    offsets.put(pageKey.substring(0, colon), Integer.parseInt(pageKey.substring(colon + 1)));
                } catch (NumberFormatException ignored) {
                    // a page key this server didn't hand out: start from the top
                }
            }
        }
        int limit = Math.max(1, req.intParam("limit", DEFAULT_LIMIT));
        String key = req.userKey();
        FlapStubServer.Lines lines = new FlapStubServer.Lines();
        for (String id : ids) {
            JsonObject section = new JsonObject();
            List<JsonObject> items = itemsOf(id, req, section);
            JsonObject begin = new JsonObject();
            begin.addProperty("type", "metadata");
            begin.add("section", section);
            String link = id.startsWith(RESOLVE) ? link(id.substring(RESOLVE.length())) : null;
            JsonObject invite = link == null ? null : server.magazines.invite(req, Content.str(section, "remoteid"), link);
            if (invite != null) {
                begin.add("invite", invite); // a magazine's invite link
            }
            lines.add(begin);
            List<JsonObject> visible = new ArrayList<>();
            for (JsonObject item : items) {
                if (!server.social.hides(key, item)) {
                    visible.add(item);
                }
            }
            int from = Math.min(offsets.getOrDefault(id, 0), visible.size());
            int to = Math.min(from + limit, visible.size());
            for (int i = from; i < to; i++) {
                JsonObject item = copy(visible.get(i));
                item.addProperty("isRead", server.social.isRead(key, Content.str(item, "id")));
                if (i == to - 1 && to < visible.size()) {
                    item.addProperty("nextPageKey", String.valueOf(to));
                }
                lines.add(item);
            }
            JsonObject end = new JsonObject();
            end.addProperty("type", "metadata");
            end.addProperty("EOS", true);
            end.addProperty("neverLoadMore", to >= visible.size());
            if (visible.isEmpty()) {
                end.addProperty("noItemsText", items.isEmpty() ? "There is nothing here yet" : "Everything here is hidden by your preferences");
            }
            lines.add(end);
        }
        return lines;
    }

    /** The items of the section of the id, newest first, and its FeedSection JSON (into {@code section}). */
    private List<JsonObject> itemsOf(String id, FlapStubServer.Req req, JsonObject section) {
        if (id.startsWith(RESOLVE)) {
            String named = named(id.substring(RESOLVE.length()));
            if (named != null) {
                return itemsOf(named, req, section);
            }
        }
        String key = req.userKey();
        String plain = Content.strip(id);
        section.addProperty("remoteid", id);
        section.addProperty("service", "flipboard");
        section.addProperty("private", false);
        JsonObject shipped = server.content.section(id);
        if (shipped != null) {
            for (Map.Entry<String, com.google.gson.JsonElement> e : shipped.entrySet()) {
                if (!e.getKey().equals("remoteid")) {
                    section.add(e.getKey(), e.getValue());
                }
            }
            return new ArrayList<>(server.content.sectionItems.get(plain));
        }
        if (id.equals(COVER_STORIES) || plain.equals("flipboard/coverstories")) {
            section.addProperty("title", "Cover Stories");
            section.addProperty("feedType", "coverstories");
            List<String> followed = new ArrayList<>();
            for (String s : server.userData.followedSections(key)) {
                if (server.content.section(s) != null || server.magazines.magazine(s) != null) {
                    followed.add(s);
                }
            }
            if (followed.isEmpty()) {
                followed.addAll(server.content.sections.keySet());
            }
            return interleave(followed, req);
        }
        if (id.equals(Social.NOTIFICATIONS_ID) || plain.equals(Content.strip(Social.NOTIFICATIONS_ID))) {
            section.addProperty("title", "Notifications");
            section.addProperty("feedType", "notifications");
            section.addProperty("private", true);
            return server.social.takeNotifications(key);
        }
        if (plain.equals(LIKES)) {
            section.addProperty("title", "Likes");
            section.addProperty("feedType", "likes");
            section.addProperty("private", true);
            List<JsonObject> liked = new ArrayList<>();
            List<String> oids = server.social.likedBy(key);
            for (int i = oids.size() - 1; i >= 0; i--) {
                JsonObject item = server.content.item(oids.get(i));
                if (item == null) {
                    item = server.magazines.flip(oids.get(i));
                }
                if (item != null) {
                    liked.add(item);
                }
            }
            return liked;
        }
        Magazines.Magazine magazine = server.magazines.magazine(id);
        if (magazine != null) {
            boolean own = magazine.ownerUid.equals(req.uid());
            for (Map.Entry<String, com.google.gson.JsonElement> e : magazine.json.entrySet()) {
                if (!e.getKey().equals("remoteid") && !e.getKey().equals("author")) {
                    section.add(e.getKey(), e.getValue());
                }
            }
            section.addProperty("userid", magazine.ownerUid);
            section.addProperty("authorDisplayName", server.accounts.displayName(magazine.ownerUid));
            boolean isPrivate = "private".equals(Content.str(magazine.json, "magazineVisibility"));
            section.addProperty("private", isPrivate);
            List<JsonObject> items = new ArrayList<>(own || !isPrivate ? magazine.items : new ArrayList<>());
            items.add(cover(magazine)); // after the flips, so that they keep their pages
            return items;
        }
        if (plain.startsWith("flipboard/user%2F")) {
            String uid = plain.substring("flipboard/user%2F".length());
            Accounts.User user = server.accounts.user(uid);
            section.addProperty("feedType", "profile");
            section.addProperty("userid", uid);
            section.addProperty("title", server.accounts.displayName(uid));
            if (user != null) {
                section.addProperty("authorUsername", user.username);
                section.addProperty("authorDisplayName", user.realName);
                section.add("image", FlapStubServer.image(server.accounts.avatar(user), Images.WIDTH, Images.HEIGHT));
                section.addProperty("isBlockingAuthor", server.social.blockedBy(key).contains(uid));
            }
            boolean own = uid.equals(req.uid());
            if (user != null && user.privateProfile && !own) {
                return new ArrayList<>();
            }
            return server.magazines.flipsBy(uid, own);
        }
        JsonObject board = server.userData.boardBySection(key, id);
        if (board != null) {
            section.addProperty("title", Content.str(board, "title"));
            section.addProperty("feedType", "board");
            List<String> parts = new ArrayList<>();
            if (board.has("rootTopic")) {
                parts.add(Content.str(board.getAsJsonObject("rootTopic"), "remoteid"));
            }
            for (com.google.gson.JsonElement s : board.getAsJsonArray("subsections")) {
                parts.add(Content.str(s.getAsJsonObject(), "remoteid"));
            }
            return interleave(parts, req);
        }
        section.addProperty("title", plain);
        return new ArrayList<>();
    }

    /** A magazine's cover (a "sectionCover" item, the section's coverItem): its title, description and image. */
    private static JsonObject cover(Magazines.Magazine magazine) {
        JsonObject cover = new JsonObject();
        cover.addProperty("type", "sectionCover");
        cover.addProperty("id", "cover-" + magazine.target);
        cover.addProperty("title", Content.str(magazine.json, "title"));
        cover.addProperty("description", Content.str(magazine.json, "description"));
        cover.add("image", FlapStubServer.image(Content.str(magazine.json, "imageURL"), Images.WIDTH, Images.HEIGHT));
        return cover;
    }

    /**
     * The section a flipboard.com link names (https://flipboard.com/topic/science names flipboard/topic%2Fscience),
     * from resolve/flipboard/url/<encoded link> (FlipboardUrlHandler) or resolve/flipboard/<encoded url/<encoded
     * link>> (FacebookDeepLinkHandler); null if it names none.
     */
    private static String named(String resolve) {
        String link = link(resolve);
        if (link == null) {
            return null;
        }
        try {
            String[] path = URI.create(link).getPath().replaceAll("^/+|/+$", "").split("/");
            return path.length == 2 && !path[0].isEmpty() ? "flipboard/" + path[0] + "%2F" + path[1] : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The link of resolve/flipboard/url/<encoded link> or resolve/flipboard/<encoded url/<encoded link>>; null if none. */
    private static String link(String resolve) {
        String rest = resolve.startsWith("url/") ? resolve : decode(resolve);
        return rest.startsWith("url/") ? decode(rest.substring(4)) : null;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * v1/social/sectionList (SectionListResult): the sections of the caller's account of a service, the page a
     * connected account opens from the accounts list; what this server keeps of an account is its profile section.
     */
    private Object sectionList(FlapStubServer.Req req) {
        Accounts.User user = server.accounts.user(req);
        String service = req.param("service", "");
        JsonObject account = user == null ? null : user.services.get(service);
        if (account == null) {
            return FlapStubServer.fail(Accounts.ERR_NOT_LOGGED_IN, "No " + service + " account");
        }
        JsonObject profile = account.getAsJsonObject("profileSection");
        JsonObject item = new JsonObject();
        item.addProperty("type", "feed");
        item.addProperty("remoteid", Content.str(profile, "remoteid"));
        item.addProperty("title", Content.str(profile, "title"));
        item.addProperty("feedType", Content.str(profile, "feedType"));
        item.addProperty("service", service);
        item.addProperty("description", Content.str(account, "screenname"));
        item.addProperty("imageURL", account.getAsJsonObject("profileImage").get("mediumURL").getAsString());
        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject answer = FlapStubServer.ok();
        answer.add("items", items);
        return answer;
    }

    /** The items of several sections, taken in turn (one from each, then the next from each, ...). */
    private List<JsonObject> interleave(List<String> sectionIds, FlapStubServer.Req req) {
        List<List<JsonObject>> lists = new ArrayList<>();
        for (String s : sectionIds) {
            JsonObject ignored = new JsonObject();
            if (!Content.strip(s).equals("flipboard/coverstories")) {
                lists.add(itemsOf(s, req, ignored));
            }
        }
        List<JsonObject> mixed = new ArrayList<>();
        for (int i = 0; ; i++) {
            boolean any = false;
            for (List<JsonObject> list : lists) {
                if (i < list.size()) {
                    mixed.add(list.get(i));
                    any = true;
                }
            }
            if (!any) {
                return mixed;
            }
        }
    }

    private static JsonObject copy(JsonObject o) {
        return new JsonParser().parse(FlapStubServer.GSON.toJson(o)).getAsJsonObject();
    }

    // ------------------------------------------------------------------------------------------------------------

    /**
     * Section search over the shipped sections, public magazines and profiles. Answers one JSON line that both of
     * the app's readers take: "stream" (SearchResultStream: categories with their items, for Flap.SearchRequest)
     * and "searchResultItems" (SectionSearchResponse: every item with its category, for FlapClient.sectionSearch).
     * see_more naming a category (topic, source, magazine, profile) limits the answer to it; see_more=autosuggest
     * answers the type-ahead suggestions instead.
     */
    private Object search(FlapStubServer.Req req) {
        String q = req.param("q", "").trim();
        List<JsonObject> all = new ArrayList<>();
        // categories=full is the search of third-party services, of which this server holds none
        if (!q.isEmpty() && !"full".equals(req.param("categories", ""))) {
            all.addAll(server.content.search(q));
            String lower = q.toLowerCase(Locale.ROOT);
            for (Magazines.Magazine m : server.magazines.snapshot()) {
                if ("public".equals(Content.str(m.json, "magazineVisibility"))
                        && Content.matches(lower, Content.str(m.json, "title"), Content.str(m.json, "description"))) {
                    JsonObject r = new JsonObject();
                    r.addProperty("feedType", "magazine");
                    r.addProperty("category", "magazine");
                    r.addProperty("categoryTitle", "Magazines");
                    r.addProperty("title", Content.str(m.json, "title"));
                    r.addProperty("description", Content.str(m.json, "description"));
                    r.addProperty("remoteid", Content.str(m.json, "remoteid"));
                    r.addProperty("service", "flipboard");
                    r.addProperty("imageURL", Content.str(m.json, "imageURL"));
                    r.addProperty("magazineAuthor", server.accounts.displayName(m.ownerUid));
                    all.add(r);
                }
            }
            for (Accounts.User user : server.accounts.search(q)) {
                JsonObject r = new JsonObject();
                r.addProperty("feedType", "profile");
                r.addProperty("category", "profile");
                r.addProperty("categoryTitle", "People");
                r.addProperty("title", user.realName);
                r.addProperty("description", user.username);
                r.addProperty("userid", String.valueOf(user.uid));
                r.addProperty("remoteid", user.profileId());
                r.addProperty("service", "flipboard");
                r.addProperty("imageURL", server.accounts.avatar(user));
                all.add(r);
            }
        }
        String only = req.param("see_more");
        if ("autosuggest".equals(only)) {
            return new FlapStubServer.Lines().add(suggestions(all));
        }
        Map<String, JsonObject> categories = new LinkedHashMap<>();
        JsonArray flat = new JsonArray();
        for (JsonObject r : all) {
            String category = Content.str(r, "category");
            if (only != null && List.of("topic", "source", "magazine", "profile").contains(only) && !only.equals(category)) {
                continue;
            }
            flat.add(r);
            JsonObject c = categories.computeIfAbsent(category, k -> {
                JsonObject n = new JsonObject();
                n.addProperty("category", k);
                n.addProperty("categoryTitle", Content.str(r, "categoryTitle"));
                n.add("searchResultItems", new JsonArray());
                return n;
            });
            c.getAsJsonArray("searchResultItems").add(r);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("time", FlapStubServer.now());
        answer.addProperty("code", 200);
        answer.add("stream", Content.array(new ArrayList<>(categories.values())));
        answer.add("searchResultItems", flat);
        return new FlapStubServer.Lines().add(answer);
    }

    /**
     * The type-ahead answer (see_more=autosuggest): one "auto_suggest" category whose items are the distinct titles
     * of the results, each with the title as its remoteid (the query the app searches when it is tapped); no
     * category when nothing matches.
     */
    private static JsonObject suggestions(List<JsonObject> results) {
        JsonArray items = new JsonArray();
        List<String> seen = new ArrayList<>();
        for (JsonObject r : results) {
            String title = Content.str(r, "title");
            if (title != null && !seen.contains(title.toLowerCase(Locale.ROOT))) {
                seen.add(title.toLowerCase(Locale.ROOT));
                JsonObject s = new JsonObject();
                s.addProperty("feedType", "auto_suggest");
                s.addProperty("title", title);
                s.addProperty("remoteid", title);
                items.add(s);
            }
        }
        JsonArray stream = new JsonArray();
        if (items.size() > 0) {
            JsonObject category = new JsonObject();
            category.addProperty("category", "auto_suggest");
            category.add("searchResultItems", items);
            stream.add(category);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("time", FlapStubServer.now());
        answer.addProperty("code", 200);
        answer.add("stream", stream);
        return answer;
    }
}
