package flapstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The content the server ships (content.json): a few sections (topics and feeds) with a handful of items each,
 * turned into the FeedSection / FeedItem JSON the app parses. Images and article pages point back at this server.
 * An item of type audio or video names its media file, which this server doesn't hold: its URL is only handed to the
 * player (under Robolectric the media player is told every source exists and fetches nothing).
 */
final class Content {
    private final String baseUrl;
    /** Section JSON (FeedSection form) by remote id, in file order. */
    final Map<String, JsonObject> sections = new LinkedHashMap<>();
    /** Item JSON (FeedItem form) of each section, by remote id. */
    final Map<String, List<JsonObject>> sectionItems = new LinkedHashMap<>();
    /** Every item by its id (which is also its social id). */
    private final Map<String, JsonObject> itemsById = new LinkedHashMap<>();
    /** The accounts of the read-later services it plays (Pocket, Instapaper): their password by "service:username". */
    final Map<String, String> readLaterPasswords = new LinkedHashMap<>();

    Content(String baseUrl) {
        this.baseUrl = baseUrl;
        String text = StaticFiles.read("content.json");
        if (text == null) {
            throw new IllegalStateException("content.json not found next to flapstub");
        }
        JsonObject root = new JsonParser().parse(text).getAsJsonObject();
        long time = FlapStubServer.now() - 3600;
        for (JsonElement element : root.getAsJsonArray("sections")) {
            JsonObject s = element.getAsJsonObject();
            String remoteid = s.get("remoteid").getAsString();
            JsonObject section = new JsonObject();
            section.addProperty("remoteid", remoteid);
            section.addProperty("title", s.get("title").getAsString());
            section.addProperty("description", s.get("description").getAsString());
            section.addProperty("feedType", s.get("feedType").getAsString());
            section.addProperty("service", "flipboard");
            section.addProperty("private", false);
            String contentService = s.has("contentService") ? s.get("contentService").getAsString() : null;
            if (contentService != null) {
                section.addProperty("contentService", contentService); // a partner's section, its items metered
            }
            section.add("image", FlapStubServer.image(imageUrl(s.get("image").getAsString()), Images.WIDTH, Images.HEIGHT));
            sections.put(remoteid, section);
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement i : s.getAsJsonArray("items")) {
                JsonObject src = i.getAsJsonObject();
                JsonObject item = new JsonObject();
                String id = src.get("id").getAsString();
                String type = src.has("type") ? src.get("type").getAsString() : "post";
                item.addProperty("type", type);
                item.addProperty("id", id);
                item.addProperty("flipboardSocialId", id); // one id for the item, its likes and its comments
                item.addProperty("service", "flipboard");
                item.addProperty("title", src.get("title").getAsString());
                item.addProperty("text", src.get("text").getAsString());
                item.addProperty("excerptText", src.get("text").getAsString());
                item.addProperty("authorDisplayName", src.get("author").getAsString());
                item.addProperty("sourceURL", baseUrl + "article/" + id);
                item.addProperty("sourceDomain", "127.0.0.1");
                item.addProperty("dateCreated", time);
                item.addProperty("sectionID", remoteid);
                item.addProperty("feedTitle", s.get("title").getAsString());
                item.add("image", FlapStubServer.image(imageUrl(src.get("image").getAsString()), Images.WIDTH, Images.HEIGHT));
                if (contentService != null) {
                    item.addProperty("contentService", contentService);
                    item.addProperty("meteringEnabled", true);
                }
                if (src.has("images")) {
                    // an album: its pictures are image items of their own
                    JsonArray pictures = new JsonArray();
                    for (JsonElement picture : src.getAsJsonArray("images")) {
                        JsonObject child = new JsonObject();
                        child.addProperty("type", "image");
                        child.addProperty("id", id + "-" + (pictures.size() + 1));
                        child.addProperty("service", "flipboard");
                        child.add("image", FlapStubServer.image(imageUrl(picture.getAsString()), Images.WIDTH, Images.HEIGHT));
                        pictures.add(child);
                    }
                    item.add("items", pictures);
                }
                if (src.has("magazine")) {
                    item.addProperty("sourceMagazineURL", baseUrl + "magazine/" + id); // shown by the app's flipmag page view
                }
                if (src.has("media")) {
                    // a track (AudioView, the player service) or a video the native player plays (VideoUtil)
                    item.addProperty(type.equals("audio") ? "audioURL" : "h264URL", baseUrl + "media/" + src.get("media").getAsString());
                    item.addProperty("duration", src.get("duration").getAsInt());
                }
                if (type.equals("audio")) {
                    item.addProperty("artist", src.get("author").getAsString());
                    item.add("albumArtImage", item.get("image"));
                }
                time -= 600;
                items.add(item);
                itemsById.put(id, item);
            }
            sectionItems.put(remoteid, items);
        }
        for (JsonElement element : root.getAsJsonArray("readLaterAccounts")) {
            JsonObject a = element.getAsJsonObject();
            readLaterPasswords.put(a.get("service").getAsString() + ":" + a.get("username").getAsString().toLowerCase(Locale.ROOT),
                    a.get("password").getAsString());
        }
    }

    String imageUrl(String name) {
        return baseUrl + "img/" + name;
    }

    /** The shipped section of the remote id ("auth/" prefix ignored); null if it isn't one. */
    JsonObject section(String remoteid) {
        return sections.get(strip(remoteid));
    }

    static String strip(String remoteid) {
        return remoteid != null && remoteid.startsWith("auth/") ? remoteid.substring(5) : remoteid;
    }

    /** A shipped item by id, social id or source URL; null if none. */
    JsonObject item(String idOrUrl) {
        if (idOrUrl == null) {
            return null;
        }
        JsonObject item = itemsById.get(idOrUrl);
        if (item == null && idOrUrl.startsWith(baseUrl + "article/")) {
            item = itemsById.get(idOrUrl.substring((baseUrl + "article/").length()));
        }
        return item;
    }

    /** The article page of a shipped item or a flip: its title, author, image and text. */
    String articleHtml(String id, Magazines magazines) {
        JsonObject item = itemsById.get(id);
        if (item == null) {
            item = magazines.flip(id);
        }
        if (item == null) {
            return null;
        }
        String image = item.has("image") ? item.getAsJsonObject("image").get("largeURL").getAsString() : null;
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(str(item, "title")) + "</title></head><body>"
                + "<h1>" + esc(str(item, "title")) + "</h1>"
                + "<p><em>" + esc(str(item, "authorDisplayName")) + "</em></p>"
                + (image != null ? "<img src=\"" + esc(image) + "\" width=\"" + Images.WIDTH + "\" height=\"" + Images.HEIGHT + "\">" : "")
                + "<p>" + esc(str(item, "text")) + "</p></body></html>";
    }

    /**
     * The magazine-style page of a shipped item that has one: its article page whose image, tapped, asks the app to
     * show it full screen as a flipmag page does (flipmag://showImage with the image's url and where it sits on the
     * page), and which tells the app once it is laid out (flipmag://pagination-did-finish).
     */
    String magazineHtml(String id) {
        JsonObject item = itemsById.get(id);
        if (item == null || !item.has("sourceMagazineURL")) {
            return null;
        }
        String script = "<script>function showImage(img) { var r = img.getBoundingClientRect();"
                + " location.href = 'flipmag://showImage?url=' + encodeURIComponent(img.src) + '&clientRect=' + encodeURIComponent(JSON.stringify("
                + "{left: Math.round(r.left), top: Math.round(r.top), width: Math.round(r.width), height: Math.round(r.height)})); }</script>";
        return articleHtml(id, null).replace("</head>", script + "</head>")
                .replace("<body>", "<body onload=\"location.href = 'flipmag://pagination-did-finish'\">")
                .replace("<img ", "<img onclick=\"showImage(this)\" ");
    }

    /** Sections whose title or description hold the query, as search result items of category topic/source. */
    List<JsonObject> search(String query) {
        String q = query.toLowerCase(Locale.ROOT);
        List<JsonObject> results = new ArrayList<>();
        for (JsonObject s : sections.values()) {
            if (matches(q, str(s, "title"), str(s, "description"))) {
                JsonObject r = new JsonObject();
                boolean topic = "topic".equals(str(s, "feedType"));
                r.addProperty("feedType", topic ? "topic" : "source");
                r.addProperty("category", topic ? "topic" : "source");
                r.addProperty("categoryTitle", topic ? "Topics" : "Sources");
                r.addProperty("title", str(s, "title"));
                r.addProperty("description", str(s, "description"));
                r.addProperty("remoteid", str(s, "remoteid"));
                r.addProperty("service", "flipboard");
                r.addProperty("imageURL", s.getAsJsonObject("image").get("mediumURL").getAsString());
                results.add(r);
            }
        }
        return results;
    }

    static boolean matches(String lowerQuery, String... fields) {
        for (String field : fields) {
            if (field != null && field.toLowerCase(Locale.ROOT).contains(lowerQuery)) {
                return true;
            }
        }
        return false;
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static JsonArray array(List<? extends JsonElement> list) {
        JsonArray array = new JsonArray();
        for (JsonElement e : list) {
            array.add(e);
        }
        return array;
    }
}
