package flipboard.io;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import flipboard.model.RequestLogEntry;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Keeps the app's most recent HTTP requests, newest first, for the network request debug screen.
 */
public class RequestLogManager {
    private static final int MAX_ENTRIES = 200;
    private static final LinkedList<RequestLogEntry> entries = new LinkedList<>();

    private RequestLogManager() {
    }

    /** Notes a finished request; {@code response} is null when the request failed without an answer. */
    public static void record(Request request, Response response, long startTimeMillis, long timeTakenMillis) {
        RequestLogEntry entry = new RequestLogEntry();
        entry.startTimeUTC = startTimeMillis;
        entry.url = request.url().toString();
        entry.httpMethod = request.method();
        entry.timeTakenMillis = timeTakenMillis;
        entry.flJobId = NetworkManager.getJobId();
        try {
            entry.postBodySizeBytes = request.body() != null ? Math.max(0, request.body().contentLength()) : 0;
        } catch (java.io.IOException e) {
            entry.postBodySizeBytes = 0;
        }
        if (response != null) {
            entry.statusCode = response.code();
            entry.finished = true;
            entry.responseSizeBytes = response.body() != null ? Math.max(0, response.body().contentLength()) : 0;
        }
        synchronized (entries) {
            entries.addFirst(entry);
            while (entries.size() > MAX_ENTRIES) {
                entries.removeLast();
            }
        }
    }

    /** A copy of the kept entries, newest first. */
    public static List<RequestLogEntry> getEntries() {
        synchronized (entries) {
            return new ArrayList<>(entries);
        }
    }
}
