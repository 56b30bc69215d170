/*
 * Builds, sends and decodes calls to the API server. Most requests are made by constructing an
 * inner FlapRequest subclass and calling its submit or fetch method. These build an OkHttp Request
 * through url, get and post and hand it to sendTyped, which runs executeJson inside a posted
 * runnable and judges the answer with isSuccess and errorMessageOf before calling the observer.
 * UpdateRequest, SectionListRequest, SearchRequest and UpdateAccountRequest override run instead
 * and are started with start. A few others post their own runnable, to report through a different
 * observer type, and the observers are called from inside those runnables.
 */
package flipboard.service;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import flipboard.json.JsonIterator;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.Ad;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.SearchResultCategory;
import flipboard.model.SearchResultItem;
import flipboard.model.SearchResultStream;
import flipboard.model.SectionListResult;
import flipboard.model.UserInfo;
import flipboard.model.UserState;
import flipboard.util.Callback;
import flipboard.util.Log;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The Flipboard API ("Flap") client of the older, callback style: each request is an inner class that is built on a
 * Flap instance (FlipboardManager is one), sent on a background thread and answered through an observer.
 * <p>
 * Every request goes to {@code <server_baseurl>v1/<path>/<uid>} with the user's data added by
 * {@link FlapClient#getUserHttpClient()}, and answers JSON. The feed update ({@code v1/users/updateFeed/<uid>})
 * answers a stream of feed items, one JSON object a line: for each requested section, in order, an item of type
 * "metadata" that carries the {@code section}, then the section's items, then an item of type "metadata" with
 * {@code EOS} set (which may carry {@code action}, {@code noItemsText}, {@code neverLoadMore}). The search
 * ({@code v1/social/sectionSearch/<uid>}) answers one object whose {@code stream} lists the result categories.
 * Every other request answers one JSON object with {@code success} (and {@code errormessage} when it failed).
 */
public class Flap {

    /**
     * Shared by every inner request class to log failed calls.
     */
    public static final Log log = Log.getLog("flap");

    /** The application's context. */
    protected final Context context;

    /**
     * Prefers the application context, which lives as long as the process; the given context is
     * kept only when it has no application context.
     */
    public Flap(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Content type of the JSON body that putState sends.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /** The static files the server serves under v1/static/. */
    public static final List<String> jsonFileNames = Collections.unmodifiableList(Arrays.asList(
            "config.json", "services.json", "contentGuide.json", "dynamicStrings.json",
            "externalLibraryFeeds.json", "firstlaunch.json", "firstLaunchFeedDirect.json"));

    /**
     * Exact, case-sensitive membership test: null gives false, and "Config.json" is not known.
     */
    public static boolean isKnownFlapFile(String fileName) {
        return fileName != null && jsonFileNames.contains(fileName);
    }

    /**
     * The language directory that localized static files are kept in: the language, except for the
     * Chinese variants, which are told apart by their locale.
     */
    public static String getLocaleSubdirectory(String language, String localeString) {
        // A null or empty language falls back to English.
        if (language == null || language.length() == 0) {
            return "en";
        }
        // Chinese is split by region or script. Lowercasing uses a fixed locale, so the device
        // locale cannot change the match. For example, ("zh", "zh_HK") and ("zh", "zh_Hant") give
        // "zh_TW", ("zh", "zh_CN") gives "zh_CN", and ("zh", null) falls through to "zh".
        if ("zh".equals(language) && localeString != null) {
            String lower = localeString.toLowerCase(Locale.US);
            if (lower.contains("tw") || lower.contains("hk") || lower.contains("hant")) {
                return "zh_TW";
            }
            return "zh_CN";
        }
        return language;
    }

    /** Part of the names of the cached static files: they belong to the server they came from. */
    public String getFileNameSuffix() {
        // The hex String.hashCode of the base URL, so each base URL has its own suffix; a hash of
        // -1 gives "ffffffff".
        return Integer.toHexString(FlapClient.getBaseUrl().hashCode());
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Observers and types

    public interface TypedResultObserver<T> {
        /**
         * Called once per request from the runnable that ran it; T is the type sendTyped was asked
         * to decode, cast unchecked.
         */
        void notifySuccess(T result);

        /**
         * Either an exception's message, which can be null, or a server message chosen by
         * errorMessageOf.
         */
        void notifyFailure(String message);
    }

    /**
     * Adds no methods; ActivityRequest.fetch asks for this type.
     */
    public interface CommentaryObserver<T> extends TypedResultObserver<T> {
    }

    public interface SectionListObserver {
        /**
         * SectionListRequest passes its SectionListResult here as Object.
         */
        void onSuccess(Object data);

        void onError(String message);
    }

    public abstract static class AccountRequestObserver {
        public abstract void onSuccess(UserInfo userInfo);

        /**
         * statusCode is the HTTP status for HTTP errors, the server's errorcode for an
         * unsuccessful answer, and 0 for other failures.
         */
        public abstract void onFailure(int statusCode, String response);
    }

    public interface SearchObserver {
        /**
         * Called once for each item of a FULL search.
         */
        void onResult(String query, SearchResultItem item);

        /**
         * Used for MEDIUM and MEDIUM2 searches, with all categories at once.
         */
        void onResults(String query, List<SearchResultCategory> categories);

        /**
         * Used for MORE searches; nextUrl receives the request's maxID.
         */
        void onMoreResults(String query, List<SearchResultCategory> categories, String nextUrl);

        /**
         * Called after the results of a run that did not throw; startTime is the request's
         * timestamp, returned unchanged.
         */
        void onComplete(String query, long startTime);

        /**
         * Called in place of onComplete when anything in the run throws, including an exception
         * thrown by another callback.
         */
        void onError(Throwable error, String query, long startTime);
    }

    public interface UpdateObserver {
        void notifyBeginUpdate(FeedItem meta, boolean isMoreUpdate);

        void notifyNewItem(FeedItem item, boolean abbreviated);

        void notifyEndUpdate(FeedItem meta);

        void notifyException(Exception e);
    }

    public enum FollowListType {
        FOLLOWING("following"),
        FOLLOWERS("followers"),
        SUGGESTED_FOLLOWERS("suggestedFollowers"),
        SUGGESTED_FOLLOWERS_FROM_EMAIL("suggestedFollowersFromEmail");

        /**
         * The last path part after social/, e.g. SUGGESTED_FOLLOWERS requests
         * social/suggestedFollowers.
         */
        public final String endpoint;

        FollowListType(String endpoint) {
            this.endpoint = endpoint;
        }
    }

    public enum SearchType {
        FULL("full"), MORE("more"), MEDIUM("medium"), MEDIUM2("medium2");

        /**
         * Sent as the categories query value, e.g. MEDIUM2 sends categories=medium2.
         */
        public final String categories;

        SearchType(String categories) {
            this.categories = categories;
        }
    }

    /** The server answered that it is down for maintenance (HTTP 503). */
    public static class ServiceDownForMaintenanceException extends IOException {
        public ServiceDownForMaintenanceException(String message) {
            super(message);
        }
    }

    /** The server answered with an HTTP error. */
    public static class HttpStatusException extends IOException {
        /**
         * The HTTP status, e.g. 404; the message repeats it as "HTTP 404: " followed by the
         * server's reason text.
         */
        public final int statusCode;

        public HttpStatusException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Plumbing

    static HttpUrl.Builder endpoint(String path, User user) {
        // A missing user or uid is sent as "0". The uid is always added after the path, e.g. path
        // "social/like" and uid 42 give .../v1/social/like/42.
        String uid = user != null && user.uid != null ? user.uid : "0";
        HttpUrl base = HttpUrl.parse(FlapClient.getBaseUrl());
        // parse answers null for a base URL that is not valid http or https; the exception is
        // thrown on the thread that builds the URL.
        if (base == null) {
            throw new IllegalStateException("bad server_baseurl: " + FlapClient.getBaseUrl());
        }
        // addPathSegments splits on '/', so "users/updateFeed" becomes two segments, each
        // percent-encoded as needed.
        return base.newBuilder().addPathSegments("v1/" + path).addPathSegment(uid);
    }

    /** An ad server call: {@code <adserver_baseurl>v1/<path>/<uid>}, the ad server the settings screen names. */
    static HttpUrl.Builder adEndpoint(String path, User user) {
        String uid = user != null && user.uid != null ? user.uid : "0";
        // The preference is read on every call, so a change applies to the next ad request.
        String adServer = FlipboardManager.getSharedPrefs().getString("adserver_baseurl", "https://ad.example");
        // A trailing slash is added when it is missing before the URL is parsed.
        HttpUrl base = HttpUrl.parse(adServer.endsWith("/") ? adServer : adServer + "/");
        if (base == null) {
            throw new IllegalStateException("bad adserver_baseurl: " + adServer);
        }
        return base.newBuilder().addPathSegments("v1/" + path).addPathSegment(uid);
    }

    /** Runs the request on the calling thread; answers the open response or throws. */
    static Response execute(Request request) throws IOException {
        // A blocking call; every caller in this class reaches it from inside a posted runnable.
        Response response = FlapClient.getUserHttpClient().newCall(request).execute();
        // 503 is checked before the general failure test so that maintenance gets its own
        // exception type, which UpdateRequest hands to its callback. The response is closed
        // because the caller never receives it.
        if (response.code() == 503) {
            response.close();
            throw new ServiceDownForMaintenanceException("Flipboard is down for maintenance");
        }
        // Any other status outside 200–299 becomes HttpStatusException; the code and reason are
        // read before the close.
        if (!response.isSuccessful()) {
            int code = response.code();
            String message = response.message();
            response.close();
            throw new HttpStatusException(code, "HTTP " + code + ": " + message);
        }
        // Returned open: the caller owns the body and must close it, as executeJson and
        // UpdateRequest.run do in their finally blocks.
        return response;
    }

    /**
     * Reads the whole body into memory and then decodes it as type. The response is closed even
     * when reading or decoding throws. A null result reaches sendTyped's isSuccess as a failure,
     * reported as "request failed".
     */
    static <T> T executeJson(Request request, Type type) throws IOException {
        Response response = execute(request);
        try {
            byte[] bytes = response.body().bytes();
            return JsonSerializationWrapper.fromBytesType(bytes, type);
        } finally {
            response.close();
        }
    }

    /**
     * Chooses the most specific text: errormessage, then displaymessage, then the code. For
     * example, with both messages null and errorcode 5 it gives "request failed (code 5)". A Map
     * or a null result gives "request failed".
     */
    static String errorMessageOf(Object result) {
        if (result instanceof FlapObjectResult) {
            FlapObjectResult r = (FlapObjectResult) result;
            if (r.errormessage != null) {
                return r.errormessage;
            }
            if (r.displaymessage != null) {
                return r.displaymessage;
            }
            return "request failed (code " + r.errorcode + ")";
        }
        return "request failed";
    }

    /**
     * A FlapObjectResult uses its success field. A Map fails only when it holds success as Boolean
     * false, so a missing or non-Boolean success counts as success. Any other non-null object
     * succeeds, and null fails.
     */
    static boolean isSuccess(Object result) {
        if (result instanceof FlapObjectResult) {
            return ((FlapObjectResult) result).success;
        }
        if (result instanceof Map) {
            Object success = ((Map) result).get("success");
            return !(success instanceof Boolean) || (Boolean) success;
        }
        return result != null;
    }

    /**
     * The base of every request: it belongs to a user and runs on a background thread.
     */
    public abstract class FlapRequest implements Runnable {
        /**
         * May be null, as in ApiClientRequest; endpoint then sends uid "0".
         */
        protected final User user;

        public FlapRequest(User user) {
            this.user = user;
        }

        protected HttpUrl.Builder url(String path) {
            return endpoint(path, user);
        }

        /**
         * Posts this request's own run, so it only does work in subclasses that override run; the
         * base run is empty.
         */
        protected void start() {
            FlipboardManager.postOnIoRunnable(this);
        }

        /** Sends a request whose answer is a JSON object of {@code type}, and reports it to the observer. */
        protected <T> void sendTyped(final Request request, final Type type, final TypedResultObserver<T> observer) {
            // The request is built on the caller's thread; sending, decoding and the observer call
            // all happen inside this runnable.
            FlipboardManager.postOnIoRunnable(new Runnable() {
                @Override
                public void run() {
                    T result;
                    try {
                        // Every failure lands here, whether network, HTTP status, maintenance or
                        // decoding, and the observer gets the exception message, which can be
                        // null.
                        result = executeJson(request, type);
                    } catch (Exception e) {
                        // Only the path is logged, so query values such as the token of
                        // ConvertTokenRequest stay out of the log.
                        log.warn("%s failed: %s", request.url().encodedPath(), e);
                        if (observer != null) {
                            observer.notifyFailure(e.getMessage());
                        }
                        return;
                    }
                    // Without an observer the request is still sent and only the answer is
                    // dropped; ReadRequest.submit passes null.
                    if (observer == null) {
                        return;
                    }
                    // A decoded answer can still be a failure: success false in the body goes to
                    // notifyFailure with errorMessageOf's text.
                    if (isSuccess(result)) {
                        observer.notifySuccess(result);
                    } else {
                        observer.notifyFailure(errorMessageOf(result));
                    }
                }
            });
        }

        /**
         * Empty, so subclasses that send through sendTyped or their own runnable need no run;
         * calling start on them posts a no-op.
         */
        @Override
        public void run() {
        }
    }

    private static Request get(HttpUrl.Builder url) {
        return new Request.Builder().url(url.build()).get().build();
    }

    /**
     * The body carries its own media type: form for most calls, JSON for putState, and the
     * caller's type for uploadImage.
     */
    private static Request post(HttpUrl.Builder url, RequestBody body) {
        return new Request.Builder().url(url.build()).post(body).build();
    }

    /**
     * A raw Map, so a JSON object decodes to a map and reaches observers typed Map<String, Object>
     * through an unchecked cast.
     */
    private static final Type MAP_TYPE = Map.class;

    // ---------------------------------------------------------------------------------------------------------------
    // Feed updates

    public UpdateRequest createUpdateRequest(User user, boolean force) {
        return new UpdateRequest(user, force);
    }

    public UpdateRequest newUpdateRequest(User user, boolean force) {
        return new UpdateRequest(user, force);
    }

    /**
     * With force false, no wasAutoRefresh parameter is sent.
     */
    public UpdateRequest newUpdateRequest(User user) {
        return new UpdateRequest(user, false);
    }

    /**
     * Fetches the items of one or more sections and feeds them to each section's {@link Section.UpdateObserver}.
     */
    public class UpdateRequest extends FlapRequest {
        private final boolean force;
        /**
         * Parallel to pageKeys: pageKeys.get(i) belongs to sections.get(i) and is null for a first
         * page; addSection keeps both lists the same length.
         */
        private final List<Section> sections = new ArrayList<>();
        private final List<String> pageKeys = new ArrayList<>();
        /**
         * -1 means no limit parameter; only positive values are sent.
         */
        private int count = -1;
        /**
         * 0 means no updateType parameter.
         */
        private int type;
        /** Sections the caller means to update after this request, in this order. */
        public List<Section> sectionsToUpdate;
        /** Called when the server is down for maintenance. */
        public Callback<Object> callback;

        public UpdateRequest(User user, boolean force) {
            super(user);
            this.force = force;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setType(int type) {
            this.type = type;
        }

        /** Adds a section to fetch; answers false if it is being fetched already. */
        public boolean addSection(Section section, String pageKey, Bundle extras) {
            // Rejects null and sections already in this request, so each remote id appears once in
            // the sections parameter.
            if (section == null || sections.contains(section)) {
                return false;
            }
            // A section that is busy with another fetch is refused for a first page, but a fetch
            // with a page key still goes ahead.
            if (section.inProgress.get() && pageKey == null) {
                return false;
            }
            sections.add(section);
            pageKeys.add(pageKey);
            // The section is marked busy as soon as it is added, before anything is sent, so other
            // requests see it as busy until this run finishes.
            section.setInProgress(true);
            return true;
        }

        /**
         * Answers false when the section was refused.
         */
        public boolean addSection(Section section) {
            return addSection(section, null, null);
        }

        /**
         * Ignores whether addSection accepted the section.
         */
        public void add(Section section, String pageKey, Bundle extras) {
            addSection(section, pageKey, extras);
        }

        public void add(Section section) {
            addSection(section, null, null);
        }

        public void submit() {
            // A request with no sections is never posted, so the server never receives an empty
            // sections list.
            if (!sections.isEmpty()) {
                start();
            }
        }

        public void send() {
            submit();
        }

        @Override
        public void run() {
            // Builds one call for all sections before URL encoding: e.g. sections A and B, with
            // page key "p2" on B, give pageKey=B:p2&sections=A,B.
            HttpUrl.Builder url = url("users/updateFeed");
            StringBuilder sectionsParam = new StringBuilder();
            for (int i = 0; i < sections.size(); i++) {
                if (i > 0) {
                    sectionsParam.append(',');
                }
                sectionsParam.append(sections.get(i).tocSection.getRemoteid());
                String pageKey = pageKeys.get(i);
                if (pageKey != null) {
                    url.addQueryParameter("pageKey", sections.get(i).tocSection.getRemoteid() + ":" + pageKey);
                }
            }
            url.addQueryParameter("sections", sectionsParam.toString());
            if (count > 0) {
                url.addQueryParameter("limit", String.valueOf(count));
            }
            // Only a forced update sends wasAutoRefresh, and it is always "false".
            if (force) {
                url.addQueryParameter("wasAutoRefresh", "false");
            }
            if (type != 0) {
                url.addQueryParameter("updateType", String.valueOf(type));
            }

            // index and observer belong to the current block, and begun is true between a begin
            // metadata and its EOS; items outside a begun block are dropped.
            int index = -1;
            Section.UpdateObserver observer = null;
            boolean begun = false;
            try {
                // The body is read through an iterator over its stream rather than loaded into
                // memory first.
                Response response = execute(get(url));
                InputStream in = response.body().byteStream();
                JsonIterator<FeedItem> items = JsonSerializationWrapper.iterate(in, FeedItem.class);
                try {
                    while (items.hasNext()) {
                        FeedItem item = items.next();
                        // Null items are skipped without ending the block.
                        if (item == null) {
                            continue;
                        }
                        if ("metadata".equals(item.getType())) {
                            if (item.getEOS()) {
                                // Ends this section's update and clears its busy flag at once, so
                                // it can be fetched again before the rest of the stream is read.
                                if (observer != null && begun) {
                                    observer.notifyEndUpdate(item);
                                    sections.get(index).setInProgress(false);
                                }
                                begun = false;
                            } else {
                                // A begin metadata picks its section by remote id, or else the one
                                // after the previous. With [A, B], a begin with no section after
                                // A's block maps to B, and one after B maps to -1 and is skipped.
                                index = indexFor(item, index);
                                if (index < 0) {
                                    continue;
                                }
                                Section section = sections.get(index);
                                // A fresh observer for each block; isMoreUpdate is true when this
                                // section was added with a page key.
                                observer = section.new UpdateObserver();
                                observer.notifyBeginUpdate(item, pageKeys.get(index) != null);
                                begun = true;
                            }
                        } else if (observer != null && begun) {
                            observer.notifyNewItem(item, false);
                        }
                    }
                } finally {
                    // The iterator is closed before the response, both in finally, so a parse
                    // error or an exception from an observer still frees the connection.
                    items.close();
                    response.close();
                }
            } catch (Exception e) {
                log.warn("update failed: %s", e);
                // Only the maintenance exception reaches the callback, and only when one is set.
                if (e instanceof ServiceDownForMaintenanceException && callback != null) {
                    callback.onResult(e);
                }
                // Runs before the outer finally, so sections that never got an EOS are still
                // marked busy and receive notifyException; sections that finished are skipped.
                for (Section section : sections) {
                    if (section.inProgress.get()) {
                        section.new UpdateObserver().notifyException(e);
                    }
                }
            } finally {
                // Every section is cleared at the end, including those the server sent no block
                // for, so none stays marked busy.
                for (Section section : sections) {
                    section.setInProgress(false);
                }
            }
        }

        /** The index of the requested section the metadata item begins: by its remote id, or the next one. */
        private int indexFor(FeedItem meta, int previous) {
            // The id is compared through String.valueOf whatever its type, and matchesRemoteId
            // decides the match. The search covers every requested section, and the first match
            // wins.
            if (meta.getSection() != null && meta.getSection().remoteid != null) {
                for (int i = 0; i < sections.size(); i++) {
                    if (sections.get(i).matchesRemoteId(String.valueOf(meta.getSection().remoteid))) {
                        return i;
                    }
                }
            }
            // With no match, it moves to the next section; previous -1 gives 0 for the first
            // block.
            int next = previous + 1;
            return next < sections.size() ? next : -1;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // User state

    public class UserStateRequest extends FlapRequest {
        public UserStateRequest(User user) {
            super(user);
        }

        public void putState(UserState state, TypedResultObserver<UserState> observer) {
            // The state is sent as a JSON body, not as form fields.
            RequestBody body = RequestBody.create(JSON, JsonSerializationWrapper.toJson(state));
            sendTyped(post(url("userstate/putState"), body), UserState.class, observer);
        }

        public void getState(int revision, TypedResultObserver<UserState> observer) {
            HttpUrl.Builder url = url("userstate/getState");
            // A negative revision, e.g. -1, leaves the parameter out.
            if (revision >= 0) {
                url.addQueryParameter("revision", String.valueOf(revision));
            }
            sendTyped(get(url), UserState.class, observer);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Social

    public class ActivityRequest extends FlapRequest {
        public ActivityRequest(User user) {
            super(user);
        }

        public void fetch(List<String> ids, CommentaryObserver<CommentaryResult> observer) {
            HttpUrl.Builder url = url("social/activity");
            // One oid parameter per id, e.g. oid=a&oid=b, all in one call; an empty list sends
            // none.
            for (String id : ids) {
                url.addQueryParameter("oid", id);
            }
            sendTyped(get(url), CommentaryResult.class, observer);
        }
    }

    public class ReserveURLRequest extends FlapRequest {
        public ReserveURLRequest(User user) {
            super(user);
        }

        /**
         * Reserves the URL that an image about to be shared will have once uploaded (the map's "result"); the upload
         * then names it as "reserved".
         */
        public void submit(TypedResultObserver<Map<String, Object>> observer) {
            // A GET whose only argument is the uid path segment.
            sendTyped(get(url("social/reserveURL")), MAP_TYPE, observer);
        }
    }

    public class ReadRequest extends FlapRequest {
        public ReadRequest(User user) {
            super(user);
        }

        /** Marks the items of a section read or unread on the server, as each item says. */
        public void send(String sectionId, List<FeedItem> items, TypedResultObserver<Map<String, Object>> observer) {
            HttpUrl.Builder url = url("social/read");
            url.addQueryParameter("sectionid", sectionId);
            // Each item with an id becomes read=<id> or unread=<id> according to isRead; items
            // with a null id are left out.
            for (FeedItem item : items) {
                if (item.getId() != null) {
                    url.addQueryParameter(item.isRead() ? "read" : "unread", item.getId());
                }
            }
            sendTyped(get(url), MAP_TYPE, observer);
        }

        /** Tells the server that the items (or, with no items, the whole section) were read. */
        public void submit(Section section, List<FeedItem> items) {
            HttpUrl.Builder url = url("social/read");
            url.addQueryParameter("sectionid", section.tocSection.getRemoteid());
            // With null items only sectionid is sent. Every id is sent as read whatever isRead
            // says, and no observer hears the answer.
            if (items != null) {
                for (FeedItem item : items) {
                    if (item.getId() != null) {
                        url.addQueryParameter("read", item.getId());
                    }
                }
            }
            sendTyped(get(url), MAP_TYPE, null);
        }
    }

    public class LikeUnlikeRequest extends FlapRequest {
        private final FeedItem item;

        public LikeUnlikeRequest(User user, FeedItem item) {
            super(user);
            this.item = item;
        }

        public void submit(boolean like, Bundle implicitShare, TypedResultObserver<Map<String, Object>> observer) {
            // Like and unlike differ only in the path; oid is the item's social id, not its id.
            HttpUrl.Builder url = url(like ? "social/like" : "social/unlike");
            url.addQueryParameter("oid", item.getSocialId());
            // Only the bundle's "implicitShare" string is used; other extras are ignored.
            if (implicitShare != null && implicitShare.getString("implicitShare") != null) {
                url.addQueryParameter("implicitShare", implicitShare.getString("implicitShare"));
            }
            // OkHttp needs a body for POST, so an empty form is sent.
            sendTyped(post(url, new FormBody.Builder().build()), MAP_TYPE, observer);
        }
    }

    public class ShareRequest extends FlapRequest {
        private final FeedItem item;

        public ShareRequest(User user, FeedItem item) {
            super(user);
            this.item = item;
        }

        public void submit(TypedResultObserver<Map<String, Object>> observer) {
            HttpUrl.Builder url = url("social/share");
            url.addQueryParameter("oid", item.getSocialId());
            // service is sent only when the item names one.
            if (item.getService() != null) {
                url.addQueryParameter("service", item.getService());
            }
            sendTyped(post(url, new FormBody.Builder().build()), MAP_TYPE, observer);
        }
    }

    /** Saves an item to the user's read-later service. */
    public class SaveRequest extends FlapRequest {
        public SaveRequest(User user) {
            super(user);
        }

        public void submit(String service, FeedItem item, TypedResultObserver<Map<String, Object>> observer) {
            HttpUrl.Builder url = url("social/save");
            url.addQueryParameter("service", service);
            // The saved URL is the item's source URL; a title is sent only when the item has one.
            url.addQueryParameter("url", item.getSourceURL());
            if (item.getTitle() != null) {
                url.addQueryParameter("title", item.getTitle());
            }
            sendTyped(post(url, new FormBody.Builder().build()), MAP_TYPE, observer);
        }
    }

    public class FollowListRequest extends FlapRequest {
        public String userId;
        public String serviceId;
        public String nextPageKey;
        public List<String> emails;
        public boolean anyService;
        public FollowListType followListType = FollowListType.FOLLOWING;
        public TypedResultObserver<Map<String, Object>> observer;

        public FollowListRequest(User user) {
            super(user);
        }

        /**
         * Builds and sends at once through sendTyped; set the public fields before calling it.
         */
        public void execute() {
            HttpUrl.Builder url = url("social/" + followListType.endpoint);
            if (userId != null) {
                url.addQueryParameter("serviceUserid", userId);
            }
            // With no serviceId the list is asked of the "flipboard" service.
            url.addQueryParameter("service", serviceId != null ? serviceId : "flipboard");
            if (anyService) {
                url.addQueryParameter("anyService", "true");
            }
            if (nextPageKey != null) {
                url.addQueryParameter("pageKey", nextPageKey);
            }
            Request request;
            // With emails the call is a POST with one email form field per address; otherwise it
            // is a GET.
            if (emails != null && !emails.isEmpty()) {
                FormBody.Builder form = new FormBody.Builder();
                for (String email : emails) {
                    form.add("email", email);
                }
                request = post(url, form.build());
            } else {
                request = get(url);
            }
            sendTyped(request, MAP_TYPE, observer);
        }
    }

    public class ConvertTokenRequest extends FlapRequest {
        public ConvertTokenRequest(User user) {
            super(user);
        }

        /** Trades an OAuth token of another app for a Flipboard session. */
        public void request(String oauthToken, TypedResultObserver<Map<String, Object>> observer) {
            HttpUrl.Builder url = url("flipboard/convertToken");
            // The token travels as a query parameter.
            url.addQueryParameter("token", oauthToken);
            sendTyped(get(url), MAP_TYPE, observer);
        }
    }

    public class ServiceLoginXauthRequest extends FlapRequest {
        private final ConfigService service;

        public ServiceLoginXauthRequest(User user, ConfigService service) {
            super(user);
            this.service = service;
        }

        public void login(final String username, final String password, final AccountRequestObserver observer) {
            final HttpUrl.Builder url = url("flipboard/xauthLogin");
            url.addQueryParameter("service", service.id);
            // The credentials go in the POST form body, not the URL.
            final RequestBody body = new FormBody.Builder().add("username", username).add("password", password).build();
            // Posts its own runnable because the answer goes to an AccountRequestObserver, which
            // takes a status code.
            FlipboardManager.postOnIoRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        UserInfo info = executeJson(post(url, body), UserInfo.class);
                        if (info != null && info.success) {
                            observer.onSuccess(info);
                        } else {
                            // An unsuccessful answer reports its errorcode; a null answer reports
                            // 0 with "request failed".
                            observer.onFailure(info != null ? info.errorcode : 0, errorMessageOf(info));
                        }
                    } catch (HttpStatusException e) {
                        // HTTP errors report their status. Maintenance is not an
                        // HttpStatusException, so it reaches the next catch and reports 0 with the
                        // maintenance message.
                        observer.onFailure(e.statusCode, e.getMessage());
                    } catch (Exception e) {
                        observer.onFailure(0, e.getMessage());
                    }
                }
            });
        }
    }

    /** Answers the URL of the magazine that a flipped article came from. */
    public class SourceMagazineURLRequest extends FlapRequest {
        public SourceMagazineURLRequest(User user) {
            super(user);
        }

        public void fetch(String encodedUrl, TypedResultObserver<Map<String, Object>> observer) {
            HttpUrl.Builder url = url("social/sourceMagazineURL");
            // The value is sent as given, so the caller must pass a URL that is already
            // percent-encoded; it is not encoded again.
            url.addEncodedQueryParameter("url", encodedUrl);
            sendTyped(get(url), MAP_TYPE, observer);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Magazines

    public class CreateMagazineRequest extends FlapRequest {
        public CreateMagazineRequest(User user) {
            super(user);
        }

        public void submit(String title, String magazineVisibility, String link, TypedResultObserver<Map<String, Object>> observer) {
            // title is always sent; visibility and link only when they are non-null.
            FormBody.Builder form = new FormBody.Builder().add("title", title);
            if (magazineVisibility != null) {
                form.add("magazineVisibility", magazineVisibility);
            }
            if (link != null) {
                form.add("link", link);
            }
            sendTyped(post(url("curator/createMagazine"), form.build()), MAP_TYPE, observer);
        }
    }

    public class EditMagazineRequest extends FlapRequest {
        public EditMagazineRequest(User user) {
            super(user);
        }

        public void submit(String magazineTarget, Object magazineVisibility, String title, String description, String magazineCategory,
                           boolean contributorsCanInviteOthers, TypedResultObserver<Map<String, Object>> observer) {
            FormBody.Builder form = new FormBody.Builder().add("target", magazineTarget);
            if (magazineVisibility != null) {
                // Any object is sent through String.valueOf.
                form.add("magazineVisibility", String.valueOf(magazineVisibility));
            }
            if (title != null) {
                form.add("title", title);
            }
            if (description != null) {
                form.add("description", description);
            }
            if (magazineCategory != null) {
                form.add("magazineCategory", magazineCategory);
            }
            // Always sent, so false is sent explicitly, unlike the optional fields above.
            form.add("magazineContributorsCanInviteOthers", String.valueOf(contributorsCanInviteOthers));
            sendTyped(post(url("curator/editMagazine"), form.build()), MAP_TYPE, observer);
        }
    }

    public class DeleteMagazineRequest extends FlapRequest {
        public DeleteMagazineRequest(User user) {
            super(user);
        }

        public void submit(String magazineTarget, TypedResultObserver<Map<String, Object>> observer) {
            HttpUrl.Builder url = url("curator/destroyMagazine");
            url.addQueryParameter("target", magazineTarget);
            sendTyped(get(url), MAP_TYPE, observer);
        }
    }

    public class RemoveFromMagazineRequest extends FlapRequest {
        public RemoveFromMagazineRequest(User user) {
            super(user);
        }

        public void submit(String magazineTarget, FeedItem item, TypedResultObserver<Map<String, Object>> observer) {
            HttpUrl.Builder url = url("curator/remove");
            url.addQueryParameter("target", magazineTarget);
            // Falls back to the item's id when it has no social id.
            url.addQueryParameter("oid", item.getSocialId() != null ? item.getSocialId() : item.getId());
            sendTyped(get(url), MAP_TYPE, observer);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Section lists and search

    public SectionListRequest fetchSectionList(User user, ConfigService service, String pageKey, SectionListObserver observer) {
        // Starts at once and returns the running request.
        SectionListRequest request = new SectionListRequest(user, service, pageKey, observer);
        request.start();
        return request;
    }

    public SectionListRequest requestSectionList(User user, ConfigService service, String pageKey, SectionListObserver observer) {
        return fetchSectionList(user, service, pageKey, observer);
    }

    public class SectionListRequest extends FlapRequest {
        private final ConfigService service;
        private final String pageKey;
        private final SectionListObserver observer;
        /**
         * The only part of the URL that varies; a subclass can set it before start and reuse run.
         */
        protected String path = "social/sectionList";

        public SectionListRequest(User user, ConfigService service, String pageKey, SectionListObserver observer) {
            super(user);
            this.service = service;
            this.pageKey = pageKey;
            this.observer = observer;
        }

        @Override
        public void run() {
            HttpUrl.Builder url = url(path);
            url.addQueryParameter("service", service.id);
            if (pageKey != null) {
                url.addQueryParameter("pageKey", pageKey);
            }
            try {
                SectionListResult result = executeJson(get(url), SectionListResult.class);
                // A null answer, or one with success false, goes to onError with errorMessageOf's
                // text.
                if (result != null && result.success) {
                    observer.onSuccess(result);
                } else {
                    observer.onError(errorMessageOf(result));
                }
            } catch (Exception e) {
                // Exceptions from the call, or thrown by onSuccess, are reported as onError with
                // their message.
                observer.onError(e.getMessage());
            }
        }
    }

    /** The share targets (lists, pages, groups) of a service account, fetched for the compose screen. */
    public class ShareListRequest extends FlapRequest {
        public ShareListRequest(User user) {
            super(user);
        }

        /**
         * The answer is decoded as a SectionListResult and handed to a raw observer; returns this
         * so it can be chained.
         */
        public ShareListRequest fetch(String serviceId, TypedResultObserver observer) {
            HttpUrl.Builder url = url("social/shareList");
            url.addQueryParameter("service", serviceId);
            sendTyped(get(url), SectionListResult.class, observer);
            return this;
        }
    }

    public class SearchRequest extends FlapRequest {
        public String query;
        public SearchType searchType = SearchType.FULL;
        public SearchObserver observer;
        public String maxID;
        public long timestamp;

        public SearchRequest(User user) {
            super(user);
        }

        public void submit() {
            start();
        }

        @Override
        public void run() {
            // With no observer or no query, nothing is sent and no callback runs.
            if (observer == null || query == null) {
                return;
            }
            HttpUrl.Builder url = url("social/sectionSearch");
            url.addQueryParameter("q", query);
            // A null searchType is sent, and later handled, like FULL's category value; the branch
            // below still compares the field itself.
            url.addQueryParameter("categories", (searchType != null ? searchType : SearchType.FULL).categories);
            if (maxID != null) {
                // maxID is sent as see_more and returned as nextUrl for MORE searches.
                url.addQueryParameter("see_more", maxID);
            }
            try {
                SearchResultStream result = executeJson(get(url), SearchResultStream.class);
                // A missing answer or stream becomes an empty list, so observers never receive
                // null categories.
                List<SearchResultCategory> categories = result != null && result.stream != null
                        ? result.stream : Collections.<SearchResultCategory>emptyList();
                if (searchType == SearchType.MORE) {
                    // answered with what more was asked for (see_more: a category, or autosuggest)
                    observer.onMoreResults(query, categories, maxID);
                } else if (searchType == SearchType.FULL) {
                    // the full (third-party) search: each result on its own, grouped by the category it names
                    for (SearchResultCategory category : categories) {
                        if (category.searchResultItems != null) {
                            for (SearchResultItem item : category.searchResultItems) {
                                // Items that name their own category keep it; the others take the
                                // category and title of their group.
                                if (item.category == null) {
                                    item.category = category.category;
                                    item.categoryTitle = category.categoryTitle;
                                }
                                observer.onResult(query, item);
                            }
                        }
                    }
                } else {
                    observer.onResults(query, categories);
                }
                // Runs only if no callback above threw.
                observer.onComplete(query, timestamp);
            } catch (Exception e) {
                observer.onError(e, query, timestamp);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Ads

    public class AdQueryRequest extends FlapRequest {
        public AdQueryRequest(User user) {
            super(user);
        }

        public void submit(String sectionId, String partnerId, boolean reinit, int page, String impressionOfPreviousAd,
                           String impressionEvent, long time, int pagesShown, String subscriptionStatus,
                           final TypedResultObserver<Ad> observer, String connectionType, int networkType, String topic,
                           List<String> impressionUrlsOfVisibleAds) {
            // Goes to the ad server, not the API base URL.
            final HttpUrl.Builder url = adEndpoint("flintv2/query", user);
            url.addQueryParameter("section_id", sectionId);
            if (partnerId != null) {
                url.addQueryParameter("partner_id", partnerId);
            }
            // reinit, page, impression_time, pages_since_last_ad, connection_type and network_type
            // are always sent; the other values are omitted when null.
            url.addQueryParameter("reinit", String.valueOf(reinit));
            url.addQueryParameter("page", String.valueOf(page));
            if (impressionOfPreviousAd != null) {
                url.addQueryParameter("impression_value", impressionOfPreviousAd);
            }
            if (impressionEvent != null) {
                url.addQueryParameter("impression_event", impressionEvent);
            }
            url.addQueryParameter("impression_time", String.valueOf(time));
            url.addQueryParameter("pages_since_last_ad", String.valueOf(pagesShown));
            if (subscriptionStatus != null) {
                url.addQueryParameter("subscription_status", subscriptionStatus);
            }
            url.addQueryParameter("connection_type", connectionType);
            url.addQueryParameter("network_type", String.valueOf(networkType));
            if (topic != null) {
                url.addQueryParameter("topic", topic);
            }
            if (impressionUrlsOfVisibleAds != null) {
                for (String visible : impressionUrlsOfVisibleAds) {
                    // One visible_ad parameter for each visible ad's impression URL.
                    url.addQueryParameter("visible_ad", visible);
                }
            }
            // Posts its own runnable because only the first ad of the answer is reported.
            FlipboardManager.postOnIoRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdQueryResult result = executeJson(get(url), AdQueryResult.class);
                        if (observer == null) {
                            return;
                        }
                        if (result != null && result.success) {
                            // A successful answer with no ads calls notifySuccess(null); any
                            // further ads are not passed on.
                            observer.notifySuccess(result.ads != null && !result.ads.isEmpty() ? result.ads.get(0) : null);
                        } else {
                            observer.notifyFailure(errorMessageOf(result));
                        }
                    } catch (Exception e) {
                        if (observer != null) {
                            observer.notifyFailure(e.getMessage());
                        }
                    }
                }
            });
        }
    }

    static class AdQueryResult extends FlapObjectResult {
        /**
         * Added to the FlapObjectResult fields, so success and errormessage still work with
         * errorMessageOf.
         */
        public List<Ad> ads;
    }

    public class AdImpressionRequest extends FlapRequest {
        public AdImpressionRequest(User user) {
            super(user);
        }

        public void submit(String impressionValue, String event, long time, TypedResultObserver<Map<String, Object>> observer) {
            HttpUrl.Builder url = adEndpoint("flintv2/impression", user);
            if (impressionValue != null) {
                url.addQueryParameter("impression_value", impressionValue);
            }
            if (event != null) {
                url.addQueryParameter("impression_event", event);
            }
            // The time is always sent; value and event only when they are non-null.
            url.addQueryParameter("impression_time", String.valueOf(time));
            sendTyped(get(url), MAP_TYPE, observer);
        }
    }

    public class AdMetricRequest extends FlapRequest {
        public AdMetricRequest(User user) {
            super(user);
        }

        public void submit(String trackingUrl, long duration, long time, TypedResultObserver<Map<String, Object>> observer) {
            HttpUrl.Builder url = adEndpoint("flintv2/metric", user);
            url.addQueryParameter("url", trackingUrl);
            // Only a positive duration is sent; 0 or less leaves the parameter out.
            if (duration > 0) {
                url.addQueryParameter("duration", String.valueOf(duration));
            }
            url.addQueryParameter("time", String.valueOf(time));
            sendTyped(get(url), MAP_TYPE, observer);
        }
    }

    public class AdClickRequest extends FlapRequest {
        public AdClickRequest(User user) {
            super(user);
        }

        public void submit(String clickUrl, long time, TypedResultObserver<Map<String, Object>> observer) {
            HttpUrl.Builder url = adEndpoint("flintv2/click", user);
            // url and time are both always sent.
            url.addQueryParameter("url", clickUrl);
            url.addQueryParameter("time", String.valueOf(time));
            sendTyped(get(url), MAP_TYPE, observer);
        }
    }

    /** Hits a third-party tracking URL, trying again a few times if asked to. */
    public class HttpRetryRequest extends FlapRequest {
        /**
         * The number of attempts with retryOnFailure; without it there is one.
         */
        private static final int MAX_TRIES = 3;
        public boolean retryOnFailure;

        public HttpRetryRequest(User user) {
            super(user);
        }

        /**
         * url is used as given, a full URL not built by endpoint, and no observer hears the
         * outcome.
         */
        public void send(final String url) {
            FlipboardManager.postOnIoRunnable(new Runnable() {
                @Override
                public void run() {
                    // retryOnFailure is read when the runnable runs, not when send is called.
                    int tries = retryOnFailure ? MAX_TRIES : 1;
                    for (int i = 0; i < tries; i++) {
                        try {
                            // A malformed URL throws inside the try and counts as a failed attempt
                            // like a network error.
                            Response response = FlapClient.getUserHttpClient().newCall(new Request.Builder().url(url).build()).execute();
                            boolean ok = response.isSuccessful();
                            response.close();
                            // A status outside 200–299 also uses up an attempt, but without a log
                            // line; attempts follow one another with no delay.
                            if (ok) {
                                return;
                            }
                        } catch (Exception e) {
                            log.info("tracking url %s failed: %s", url, e);
                        }
                    }
                }
            });
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Accounts

    /** Removes the user's account of a service. */
    public class LogoutRequest extends FlapRequest {
        public LogoutRequest(User user) {
            super(user);
        }

        public void submit(String serviceId, TypedResultObserver<Map<String, Object>> observer) {
            HttpUrl.Builder url = url("flipboard/logout");
            // service names the account to remove.
            url.addQueryParameter("service", serviceId);
            sendTyped(get(url), MAP_TYPE, observer);
        }
    }

    /** Registers this installation as an API client; answers its client_id. */
    public class ApiClientRequest extends FlapRequest {
        public ApiClientRequest() {
            // No user, so the path ends in uid "0".
            super(null);
        }

        public void fetch(TypedResultObserver<Map<String, Object>> observer) {
            // A POST with an empty form, since OkHttp needs a body for POST.
            sendTyped(post(url("flipboard/apiClient"), new FormBody.Builder().build()), MAP_TYPE, observer);
        }
    }

    /** Asks for an access token (and refresh token) for the user, for the registered API client. */
    public class ApiTokenRequest extends FlapRequest {
        public ApiTokenRequest(User user) {
            super(user);
        }

        public void fetch(String clientId, TypedResultObserver<Map<String, Object>> observer) {
            HttpUrl.Builder url = url("flipboard/apiToken");
            // client_id is sent only when given.
            if (clientId != null) {
                url.addQueryParameter("client_id", clientId);
            }
            sendTyped(get(url), MAP_TYPE, observer);
        }
    }

    public class AccountInfoRequest extends FlapRequest {
        public AccountInfoRequest(User user) {
            super(user);
        }

        public void fetch(TypedResultObserver<Map<String, Object>> observer) {
            // A GET with only the uid path segment.
            sendTyped(get(url("flipboard/accountInfo")), MAP_TYPE, observer);
        }
    }

    /** Changes the profile of the user's Flipboard account. */
    public class UpdateAccountRequest extends FlapRequest {
        public String email;
        public String name;
        public String username;
        public String imageUrl;
        /**
         * No submit argument sets description; assign the field before submit() to send it.
         */
        public String description;
        public AccountRequestObserver observer;

        public UpdateAccountRequest(User user) {
            super(user);
        }

        /**
         * Overwrites the other four fields, leaving description as it is, then starts the request.
         */
        public void submit(String email, String name, String username, String imageUrl, AccountRequestObserver observer) {
            this.email = email;
            this.name = name;
            this.username = username;
            this.imageUrl = imageUrl;
            this.observer = observer;
            submit();
        }

        public void submit() {
            start();
        }

        @Override
        public void run() {
            // Only non-null fields are sent; name goes out as realName and imageUrl as image.
            FormBody.Builder form = new FormBody.Builder();
            if (email != null) {
                form.add("email", email);
            }
            if (name != null) {
                form.add("realName", name);
            }
            if (username != null) {
                form.add("username", username);
            }
            if (imageUrl != null) {
                form.add("image", imageUrl);
            }
            if (description != null) {
                form.add("description", description);
            }
            try {
                UserInfo info = executeJson(post(url("flipboard/updateAccountProfile"), form.build()), UserInfo.class);
                // Without an observer the update is still sent and the answer dropped.
                if (observer == null) {
                    return;
                }
                if (info != null && info.success) {
                    observer.onSuccess(info);
                } else {
                    observer.onFailure(info != null ? info.errorcode : 0, errorMessageOf(info));
                }
            } catch (HttpStatusException e) {
                // Status codes follow the same rules as the xauth login: the HTTP status, the
                // server's errorcode, or 0.
                if (observer != null) {
                    observer.onFailure(e.statusCode, e.getMessage());
                }
            } catch (Exception e) {
                if (observer != null) {
                    observer.onFailure(0, e.getMessage());
                }
            }
        }
    }

    /** Uploads an image (an avatar); answers the URL it is served from as "result". */
    public class UploadImageRequest extends FlapRequest {
        public UploadImageRequest(User user) {
            super(user);
        }

        public void submit(byte[] bytes, String mimeType, TypedResultObserver observer) {
            // A mimeType that does not parse leaves the body with no content type.
            RequestBody body = RequestBody.create(MediaType.parse(mimeType), bytes);
            sendTyped(post(url("flipboard/uploadImage"), body), MAP_TYPE, observer);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Magazines and sharing

    /** Flips an item into a magazine. */
    public class AddToMagazineRequest extends FlapRequest {
        public AddToMagazineRequest(User user) {
            super(user);
        }

        public void submit(String magazineTarget, FeedItem item, TypedResultObserver<Map<String, Object>> observer) {
            FormBody.Builder form = new FormBody.Builder();
            // Posts to the same shareWithComment path as ShareWithCommentRequest, sending the
            // target, the item's social id and its source URL, each only when non-null.
            if (magazineTarget != null) {
                form.add("target", magazineTarget);
            }
            if (item != null) {
                if (item.getSocialId() != null) {
                    form.add("oid", item.getSocialId());
                }
                if (item.getSourceURL() != null) {
                    form.add("url", item.getSourceURL());
                }
            }
            sendTyped(post(url("social/shareWithComment"), form.build()), MAP_TYPE, observer);
        }
    }

    public class RemoveContributorRequest extends FlapRequest {
        public RemoveContributorRequest(User user) {
            super(user);
        }

        public void submit(String magazineTarget, String contributorId, TypedResultObserver<Map<String, Object>> observer) {
            HttpUrl.Builder url = url("curator/removeContributor");
            url.addQueryParameter("target", magazineTarget);
            url.addQueryParameter("contributorid", contributorId);
            // A GET carrying the magazine target and the contributor id.
            sendTyped(get(url), MAP_TYPE, observer);
        }
    }

    /**
     * Shares an item or a URL with a comment to a service (and its share targets); asks for a new login when the
     * service answers that the user's token is no longer good.
     */
    public class ShareWithCommentRequest extends FlapRequest {
        public ShareWithCommentRequest(User user) {
            super(user);
        }

        public void submit(String reference, String text, final String service, List<String> shareTargetIds, String url,
                           Section section, final ServiceReloginObserver observer) {
            FormBody.Builder form = new FormBody.Builder();
            if (reference != null) {
                form.add("oid", reference);
            }
            if (text != null) {
                form.add("text", text);
            }
            if (service != null) {
                form.add("service", service);
            }
            if (shareTargetIds != null) {
                // One target field for each share target id.
                for (String target : shareTargetIds) {
                    form.add("target", target);
                }
            }
            if (url != null) {
                form.add("url", url);
            }
            if (section != null) {
                // The section is sent by its remote id.
                form.add("sectionid", section.tocSection.getRemoteid());
            }
            final Request request = post(url("social/shareWithComment"), form.build());
            // Posts its own runnable so that a relogin answer can go to onReloginRequired rather
            // than notifyFailure.
            FlipboardManager.postOnIoRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, Object> result = executeJson(request, MAP_TYPE);
                        // A map without a success key counts as success.
                        if (isSuccess(result)) {
                            observer.notifySuccess(result);
                        } else if (result != null && Integer.valueOf(RELOGIN_CODE).equals(numberOf(result.get("code")))) {
                            observer.onReloginRequired(service, String.valueOf(result.get("errormessage")));
                        } else {
                            // String.valueOf turns a missing errormessage into the text "null".
                            observer.notifyFailure(result != null ? String.valueOf(result.get("errormessage")) : "request failed");
                        }
                    } catch (Exception e) {
                        observer.notifyFailure(e.getMessage());
                    }
                }
            });
        }
    }

    /** The code the server answers when the user has to log in to the service again. */
    static final int RELOGIN_CODE = 1100;

    /**
     * Any Number becomes its int value, so 1100.0 gives 1100; anything else, including null, gives
     * null.
     */
    static Integer numberOf(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : null;
    }
}
