package flapstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * What the app keeps of a user on the server: the synced user state (its sections, muted authors, ...; v1/userstate/
 * getState and putState), the carousel favourites (v1/userstate/*CarouselFavorites), boards (v1/flipboard/*Board*,
 * recommendBoards, customizeBoard and a board's sectionContentGuide) and the topics a guest device picked
 * (v1/userstate/deviceApps). Keyed by the uid, or by device for a guest.
 */
final class UserData {
    static final int ERR_MAX_FAVORITES = 1100;
    static final int MAX_FAVORITES = 10; // config.json MaxFavoritesCount

    static final class Data {
        /** The State JSON ({type, revision, dateModified, data}), null until the app first puts one. */
        JsonObject state;
        int revision;
        final List<JsonObject> favorites = new ArrayList<>();
        int favoritesVersion;
        final List<JsonObject> boards = new ArrayList<>();
        final List<String> deviceTopics = new ArrayList<>();
    }

    private final FlapStubServer server;
    private final Map<String, Data> data = new ConcurrentHashMap<>();
    private final AtomicInteger nextBoard = new AtomicInteger(1);

    UserData(FlapStubServer server) {
        this.server = server;
    }

    Data of(String key) {
        return data.computeIfAbsent(key, k -> new Data());
    }

    /** A guest that signs up or logs in with a new account keeps its sections and favourites. */
    void moveGuestData(String guestKey, String uid) {
        Data guest = data.remove(guestKey);
        if (guest != null && !data.containsKey(uid)) {
            data.put(uid, guest);
        }
    }

    void register(Map<String, Function<FlapStubServer.Req, Object>> routes) {
        routes.put("userstate/getState", this::getState);
        routes.put("userstate/putState", this::putState);
        routes.put("userstate/getCarouselFavorites", req -> favorites(of(req.userKey())));
        routes.put("userstate/addCarouselFavorites", this::addFavorite);
        routes.put("userstate/removeCarouselFavorites", this::removeFavorites);
        routes.put("userstate/moveCarouselFavorite", this::moveFavorite);
        routes.put("userstate/deviceApps", this::deviceApps);
        routes.put("flipboard/createBoard", this::createBoard);
        routes.put("flipboard/boards", this::boards);
        routes.put("flipboard/updateBoard", this::updateBoard);
        routes.put("flipboard/deleteBoards", this::deleteBoard);
        routes.put("flipboard/recommendBoards", this::recommendBoards);
        routes.put("flipboard/customizeBoard", this::customizeBoard);
        routes.put("flipboard/sectionContentGuide", this::contentGuide);
    }

    /** The user's stored states for userInfo (?states=user): the user state, if any was stored. */
    JsonArray states(String key, List<String> wanted) {
        JsonArray states = new JsonArray();
        Data d = data.get(key);
        if (d != null && d.state != null && (wanted.isEmpty() || wanted.contains("user"))) {
            states.add(d.state);
        }
        return states;
    }

    /** The remote ids of the sections the user follows, from its stored state (tocSections). */
    List<String> followedSections(String key) {
        List<String> ids = new ArrayList<>();
        Data d = data.get(key);
        if (d == null) {
            return ids;
        }
        synchronized (d) {
            if (d.state != null && d.state.has("data") && d.state.getAsJsonObject("data").has("tocSections")) {
                for (JsonElement s : d.state.getAsJsonObject("data").getAsJsonArray("tocSections")) {
                    if (s.isJsonObject() && s.getAsJsonObject().has("remoteid")) {
                        ids.add(s.getAsJsonObject().get("remoteid").getAsString());
                    }
                }
            }
            for (JsonObject f : d.favorites) {
                String id = Content.str(f, "remoteid");
                if (id != null && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    // ------------------------------------------------------------------------------------------------------------
    // User state

    private Object getState(FlapStubServer.Req req) {
        Data d = of(req.userKey());
        JsonObject answer = FlapStubServer.ok();
        answer.addProperty("type", "user");
        synchronized (d) {
            if (d.state != null) {
                answer.add("state", d.state);
                answer.addProperty("revision", String.valueOf(d.revision));
            }
        }
        return answer;
    }

    private Object putState(FlapStubServer.Req req) {
        JsonObject sent;
        try {
            sent = new JsonParser().parse(new String(req.body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "The state is not JSON");
        }
        JsonObject sentState = sent.has("state") && sent.get("state").isJsonObject() ? sent.getAsJsonObject("state") : null;
        if (sentState == null || !sentState.has("data")) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No state data");
        }
        Data d = of(req.userKey());
        JsonObject answer = FlapStubServer.ok();
        answer.addProperty("type", "user");
        synchronized (d) {
            d.revision++;
            JsonObject state = new JsonObject();
            state.addProperty("type", "user");
            state.addProperty("revision", String.valueOf(d.revision));
            state.addProperty("dateModified", FlapStubServer.now());
            state.add("data", sentState.get("data"));
            d.state = state;
            answer.add("state", state);
            answer.addProperty("revision", String.valueOf(d.revision));
        }
        return answer;
    }

    private Object deviceApps(FlapStubServer.Req req) {
        Data d = of("guest:" + req.param("hashId", "unknown"));
        synchronized (d) {
            if ("true".equals(req.param("newUser"))) {
                d.deviceTopics.clear();
            }
            for (String topic : req.params("topics")) {
                if (!d.deviceTopics.contains(topic)) {
                    d.deviceTopics.add(topic);
                }
            }
        }
        return FlapStubServer.ok();
    }

    // ------------------------------------------------------------------------------------------------------------
    // Carousel favourites (FavoritesResponse: {success, results: [TocSection], version})

    private JsonObject favorites(Data d) {
        JsonObject answer = FlapStubServer.ok();
        synchronized (d) {
            answer.add("results", Content.array(d.favorites));
            answer.addProperty("version", d.favoritesVersion);
        }
        return answer;
    }

    private Object addFavorite(FlapStubServer.Req req) {
        String sectionId = req.param("sectionId");
        if (sectionId == null || sectionId.isEmpty()) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No section");
        }
        Data d = of(req.userKey());
        synchronized (d) {
            if (indexOf(d.favorites, sectionId) < 0) {
                if (d.favorites.size() >= MAX_FAVORITES) {
                    JsonObject full = FlapStubServer.fail(ERR_MAX_FAVORITES, "You have the most favorites you can have");
                    full.add("favorites", favorites(d));
                    return full;
                }
                JsonObject toc = tocSection(sectionId, req.param("title"), req.param("imageURL"));
                if (boardBySection(req.userKey(), sectionId) != null) {
                    toc.addProperty("feedType", "board"); // a board stays a board on home
                }
                d.favorites.add(toc);
                d.favoritesVersion++;
            }
            JsonObject answer = FlapStubServer.ok();
            answer.add("favorites", favorites(d));
            return answer;
        }
    }

    private Object removeFavorites(FlapStubServer.Req req) {
        Data d = of(req.userKey());
        synchronized (d) {
            boolean removed = false;
            for (String id : req.params("sections")) {
                int index = indexOf(d.favorites, id);
                if (index >= 0) {
                    d.favorites.remove(index);
                    removed = true;
                }
            }
            if (removed) {
                d.favoritesVersion++;
            }
            JsonObject answer = FlapStubServer.ok();
            answer.addProperty("version", d.favoritesVersion);
            return answer;
        }
    }

    private Object moveFavorite(FlapStubServer.Req req) {
        Data d = of(req.userKey());
        int from = req.intParam("fromIndex", -1);
        int to = req.intParam("toIndex", -1);
        synchronized (d) {
            if (from < 0 || to < 0 || from >= d.favorites.size() || to >= d.favorites.size()) {
                return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No favorite at that index");
            }
            d.favorites.add(to, d.favorites.remove(from));
            d.favoritesVersion++;
            JsonObject answer = FlapStubServer.ok();
            answer.addProperty("version", d.favoritesVersion);
            return answer;
        }
    }

    /** A section in TocSection form, filled in from the shipped content when it is one of its sections. */
    JsonObject tocSection(String remoteid, String title, String imageUrl) {
        JsonObject toc = new JsonObject();
        JsonObject known = server.content.section(remoteid);
        toc.addProperty("remoteid", remoteid);
        toc.addProperty("title", title != null ? title : known != null ? Content.str(known, "title") : remoteid);
        toc.addProperty("service", "flipboard");
        if (known != null) {
            toc.addProperty("feedType", Content.str(known, "feedType"));
            toc.addProperty("description", Content.str(known, "description"));
        }
        String image = imageUrl != null ? imageUrl
                : known != null ? known.getAsJsonObject("image").get("mediumURL").getAsString() : null;
        if (image != null) {
            toc.addProperty("imageURL", image);
        }
        return toc;
    }

    private static int indexOf(List<JsonObject> sections, String remoteid) {
        for (int i = 0; i < sections.size(); i++) {
            String id = Content.str(sections.get(i), "remoteid");
            if (remoteid.equals(id) || Content.strip(remoteid).equals(Content.strip(id))) {
                return i;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------------------------------------------------
    // Boards (BoardsResponse: {success, results: [TocSection with boardId, rootTopic, subsections, version]})

    private Object createBoard(FlapStubServer.Req req) {
        String title = req.param("title");
        if (title == null || title.trim().isEmpty()) {
            return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "A board needs a title");
        }
        String boardId = "board-" + nextBoard.getAndIncrement();
        JsonObject board = tocSection("auth/flipboard/board%2F" + boardId, title.trim(), null);
        board.addProperty("boardId", boardId);
        board.addProperty("feedType", "board");
        board.addProperty("version", 1);
        if (req.param("description") != null) {
            board.addProperty("description", req.param("description"));
        }
        String rootTopic = req.param("rootTopic");
        if (rootTopic != null) {
            JsonObject root = new JsonObject();
            root.addProperty("remoteid", rootTopic);
            root.addProperty("title", title.trim());
            root.addProperty("feedType", "topic");
            root.addProperty("service", "flipboard");
            board.add("rootTopic", root);
        }
        JsonArray subsections = new JsonArray();
        for (String id : req.params("addSection")) {
            subsections.add(topicInfo(id));
        }
        board.add("subsections", subsections);
        Data d = of(req.userKey());
        synchronized (d) {
            d.boards.add(board);
        }
        return boardsAnswer(List.of(board));
    }

    private Object boards(FlapStubServer.Req req) {
        Data d = of(req.userKey());
        String ids = req.param("boardIds");
        List<JsonObject> found = new ArrayList<>();
        synchronized (d) {
            for (JsonObject board : d.boards) {
                if (ids == null || List.of(ids.split(",")).contains(Content.str(board, "boardId"))) {
                    found.add(board);
                }
            }
        }
        return boardsAnswer(found);
    }

    private Object updateBoard(FlapStubServer.Req req) {
        Data d = of(req.userKey());
        synchronized (d) {
            JsonObject board = board(d, req.param("boardId"));
            if (board == null) {
                return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No such board");
            }
            if (req.param("title") != null) {
                board.addProperty("title", req.param("title"));
            }
            if (req.param("description") != null) {
                board.addProperty("description", req.param("description"));
            }
            JsonArray subsections = board.getAsJsonArray("subsections");
            for (String id : req.params("removeSection")) {
                for (int i = subsections.size() - 1; i >= 0; i--) {
                    if (id.equals(Content.str(subsections.get(i).getAsJsonObject(), "remoteid"))) {
                        subsections.remove(i);
                    }
                }
            }
            for (String id : req.params("addSection")) {
                subsections.add(topicInfo(id));
            }
            board.addProperty("version", board.get("version").getAsInt() + 1);
            return boardsAnswer(List.of(board));
        }
    }

    private Object deleteBoard(FlapStubServer.Req req) {
        Data d = of(req.userKey());
        synchronized (d) {
            JsonObject board = board(d, req.param("boardId"));
            if (board == null) {
                return FlapStubServer.fail(Accounts.ERR_BAD_INPUT, "No such board");
            }
            d.boards.remove(board);
            int index = indexOf(d.favorites, Content.str(board, "remoteid"));
            if (index >= 0) {
                d.favorites.remove(index);
                d.favoritesVersion++;
            }
        }
        return FlapStubServer.ok();
    }

    /**
     * v1/flipboard/recommendBoards (RecommendedBoards): the shipped topics, those the user follows as its
     * recommendations, the others as the editorial list (the app leaves out the boards the user has).
     */
    private Object recommendBoards(FlapStubServer.Req req) {
        List<String> followed = new ArrayList<>();
        for (String id : followedSections(req.userKey())) {
            followed.add(Content.strip(id));
        }
        JsonArray recommended = new JsonArray();
        JsonArray editorial = new JsonArray();
        for (JsonObject section : server.content.sections.values()) {
            String id = Content.str(section, "remoteid");
            if ("topic".equals(Content.str(section, "feedType"))) {
                (followed.contains(id) ? recommended : editorial).add(topicInfo(id));
            }
        }
        JsonObject answer = FlapStubServer.ok();
        answer.add("recommendedResults", recommended);
        answer.add("editorialResults", editorial);
        return answer;
    }

    /** v1/flipboard/customizeBoard (CustomizeBoardResponse): the shipped sections a board of the topic can take. */
    private Object customizeBoard(FlapStubServer.Req req) {
        String topicId = Content.strip(req.param("topicId"));
        JsonArray subsections = new JsonArray();
        for (String id : server.content.sections.keySet()) {
            if (!id.equals(topicId)) {
                subsections.add(topicInfo(id));
            }
        }
        JsonObject group = new JsonObject();
        group.add("subsections", subsections);
        JsonArray groups = new JsonArray();
        groups.add(group);
        JsonObject answer = FlapStubServer.ok();
        answer.add("groups", groups);
        return answer;
    }

    /** v1/flipboard/sectionContentGuide (ContentGuideResponse): a board's topics, its root topic first. */
    private Object contentGuide(FlapStubServer.Req req) {
        JsonArray groups = new JsonArray();
        JsonObject board = boardBySection(req.userKey(), req.param("section", ""));
        if (board != null) {
            JsonArray sections = new JsonArray();
            synchronized (of(req.userKey())) {
                if (board.has("rootTopic")) {
                    sections.add(guideItem(Content.str(board.getAsJsonObject("rootTopic"), "remoteid")));
                }
                for (JsonElement s : board.getAsJsonArray("subsections")) {
                    sections.add(guideItem(Content.str(s.getAsJsonObject(), "remoteid")));
                }
            }
            JsonObject group = new JsonObject();
            group.addProperty("title", Content.str(board, "title"));
            group.add("sections", sections);
            groups.add(group);
        }
        JsonObject answer = FlapStubServer.ok();
        answer.add("groups", groups);
        return answer;
    }

    /** A section in ContentGuideItem form: the shipped section, or else its topic info. */
    private JsonObject guideItem(String remoteid) {
        JsonObject known = server.content.section(remoteid);
        return known != null ? known : topicInfo(remoteid);
    }

    /** The board of the user whose feed has the remote id, or null. */
    JsonObject boardBySection(String key, String remoteid) {
        Data d = data.get(key);
        if (d == null) {
            return null;
        }
        synchronized (d) {
            for (JsonObject board : d.boards) {
                if (Content.strip(remoteid).equals(Content.strip(Content.str(board, "remoteid")))) {
                    return board;
                }
            }
        }
        return null;
    }

    private static JsonObject board(Data d, String boardId) {
        for (JsonObject board : d.boards) {
            if (Content.str(board, "boardId").equals(boardId)) {
                return board;
            }
        }
        return null;
    }

    private JsonObject topicInfo(String remoteid) {
        JsonObject topic = new JsonObject();
        JsonObject known = server.content.section(remoteid);
        topic.addProperty("remoteid", remoteid);
        topic.addProperty("title", known != null ? Content.str(known, "title") : remoteid);
        topic.addProperty("feedType", known != null ? Content.str(known, "feedType") : "topic");
        topic.addProperty("service", "flipboard");
        return topic;
    }

    private static JsonObject boardsAnswer(List<JsonObject> boards) {
        JsonObject answer = FlapStubServer.ok();
        answer.add("results", Content.array(boards));
        return answer;
    }
}
