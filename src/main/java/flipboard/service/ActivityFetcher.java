/*
 * Requests activity data for item ids through Flap so that an id already claimed by an earlier
 * call is not requested again, and answers from a local cache when there is no connection or Wi-Fi
 * is missing. fetchActivity claims ids in pendingIds and releases them at once when no request is
 * made, or one second after the response when one is. Successful responses are stored in the cache
 * as JSON strings per id, and loadFromCache turns these back into items, adding placeholders for
 * ids it lacks.
 */
package flipboard.service;

import flipboard.io.NetworkManager;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.CommentaryResult;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches activity feedback for item ids, keeps track of which ids are being fetched
 * and caches recent results for use when no fetch is possible.
 */
public class ActivityFetcher {
    static final Log log = Log.getLog("activity");

    /**
     * Used as a concurrent set: each key maps to itself.
     */
    final ConcurrentHashMap<String, String> pendingIds = new ConcurrentHashMap<>();
    /**
     * Access order (third argument true) makes each get move the entry to the end, so
     * removeEldestEntry drops the least recently used entry once there are more than 1000. The
     * synchronized wrapper serializes each call.
     */
    final Map<String, String> cache = Collections.synchronizedMap(
            new LinkedHashMap<String, String>(100, 1.0f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> entry) {
                    return size() > 1000;
                }
            });

    public final void fetchActivity(List<String> ids, final Flap.CommentaryObserver observer) {
        List<String> idsToFetch = null;
        for (String id : ids) {
            // Null ids and ids starting with "synthetic" are skipped. putIfAbsent claims an id
            // atomically, so among concurrent calls only one fetches it: with b already pending,
            // ids [a, b] fetch only [a].
            if (id != null && !id.startsWith("synthetic")) {
                if (pendingIds.putIfAbsent(id, id) == null) {
                    if (idsToFetch == null) { idsToFetch = new ArrayList<>(); }
                    idsToFetch.add(id);
                }
            }
        }

        // Logs -1 when nothing needs fetching.
        log.debug("%d of %d ids need fetching", idsToFetch == null ? -1 : idsToFetch.size(), ids.size());

        if (idsToFetch == null) {
            // When every id is skipped or already pending, the observer at once gets an empty
            // result, not the results of the pending request.
            CommentaryResult cr = new CommentaryResult();
            cr.items = new ArrayList<>();
            observer.notifySuccess(cr);
        } else if (!NetworkManager.instance.isConnected()) {
            for (String id : idsToFetch) {
                // Claims are released at once so that a later call can request these ids again.
                pendingIds.remove(id);
            }
            log.debug("not fetching activity for %,d items, no connection", idsToFetch.size());
            loadFromCache(idsToFetch, observer);
        } else if (NetworkManager.instance.isMissingWifi()) {
            for (String id : idsToFetch) {
                pendingIds.remove(id);
            }
            log.debug("not fetching activity for %,d items, no wifi", idsToFetch.size());
            loadFromCache(idsToFetch, observer);
        } else {
            // Final copy so that the callback below can release exactly these ids.
            final List<String> fetchingIds = idsToFetch;
            log.debug("fetching activity for %,d items", idsToFetch.size());
            FlipboardManager fm = FlipboardManager.INSTANCE;
            User user = fm.getUser();
            Flap fl = fm.getFlapClient();
            fl.new ActivityRequest(user).fetch(idsToFetch, new Flap.CommentaryObserver() {
                @Override
                public final void notifySuccess(Object json) {
                    CommentaryResult cr = (CommentaryResult) json;
                    doneFetching();
                    if (cr != null && cr.items != null) {
                        for (CommentaryResult.Item item : cr.items) {
                            String jsonString = JsonSerializationWrapper.toJson(item);
                            // Each returned item replaces any cached entry for its id.
                            cache.put(item.id, jsonString);
                        }
                    }
                    observer.notifySuccess(cr);
                }

                @Override
                public final void notifyFailure(String message) {
                    doneFetching();
                    observer.notifyFailure(message);
                }

                // For one second after the response the ids stay pending, so calls in that window
                // skip them.
                private void doneFetching() {
                    // remove the ids from the pending set after a short delay
                    FlipboardManager fm = FlipboardManager.INSTANCE;
                    fm.scheduleRunnable(1000, new Runnable() {
                        @Override
                        public void run() {
                            for (String id : fetchingIds) {
                                pendingIds.remove(id);
                            }
                        }
                    });
                }
            });
        }
    }

    private void loadFromCache(List<String> ids, Flap.CommentaryObserver observer) {
        // An empty or null list returns without notifying the observer.
        if (ids == null || ids.size() == 0) return;

        List<CommentaryResult.Item> results = new ArrayList<>();
        int cacheHits = 0;
        // Each input id yields exactly one result, in input order: a cached item with ttl 60, or a
        // placeholder holding only the id with ttl 10.
        for (String id : ids) {
            String cacheValue = cache.get(id);
            if (cacheValue != null) {
                CommentaryResult.Item activity =
                        JsonSerializationWrapper.fromJson(cacheValue, CommentaryResult.Item.class);
                activity.ttl = 60;
                results.add(activity);

                cacheHits++;
            } else {
                CommentaryResult.Item activity = CommentaryResult.Item.make();
                activity.id = id;
                activity.ttl = 10;
                results.add(activity);
            }
        }

        if (cacheHits > 0) {
            log.info("found %,d cached entries of %,d", cacheHits, ids.size());
        }

        CommentaryResult cr = new CommentaryResult();
        cr.items = results;
        observer.notifySuccess(cr);
    }
}
