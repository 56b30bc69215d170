package flapstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * The ad server (the app's adserver_baseurl setting): it has no ad until one is stored for a section, answers each
 * query for that section with the first stored ad until that ad's impression is reported, and keeps the
 * impressions, clicks and metrics the app reports (an impression comes on its own or with the next query); also the usage events the app posts
 * to the usage host the config names ({base}usage, a form field "data" holding a JSON array of events).
 */
public final class Ads {

    private final Map<String, Queue<JsonObject>> adsBySection = new ConcurrentHashMap<>();
    private final List<String[]> impressions = new CopyOnWriteArrayList<>();
    private final List<String> clicks = new CopyOnWriteArrayList<>();
    private final List<String> metrics = new CopyOnWriteArrayList<>();
    private final List<JsonObject> usageEvents = new CopyOnWriteArrayList<>();

    void register(Map<String, Function<FlapStubServer.Req, Object>> routes) {
        routes.put("flintv2/query", this::query);
        routes.put("flintv2/impression", req -> {
            recordImpression(req);
            return FlapStubServer.ok();
        });
        routes.put("flintv2/click", req -> {
            clicks.add(req.param("url"));
            return FlapStubServer.ok();
        });
        routes.put("flintv2/metric", req -> {
            metrics.add(req.param("url"));
            return FlapStubServer.ok();
        });
    }

    /** Stores an ad (JSON of the app's flipboard.model.Ad) that queries for the section are answered with until it is seen. */
    public void store(String sectionId, String adJson) {
        adsBySection.computeIfAbsent(sectionId, k -> new ConcurrentLinkedQueue<>())
                .add(new JsonParser().parse(adJson).getAsJsonObject());
    }

    /** The impression values reported with the event ("impression", "skipped", "unplaced"), oldest first. */
    public List<String> impressions(String event) {
        List<String> values = new ArrayList<>();
        for (String[] impression : impressions) {
            if (event.equals(impression[1])) {
                values.add(impression[0]);
            }
        }
        return values;
    }

    public List<String> clicks() {
        return new ArrayList<>(clicks);
    }

    public List<String> metrics() {
        return new ArrayList<>(metrics);
    }

    /** The usage events received so far, oldest first. */
    public List<JsonObject> usageEvents() {
        return new ArrayList<>(usageEvents);
    }

    private Object query(FlapStubServer.Req req) {
        recordImpression(req);
        JsonArray ads = new JsonArray();
        Queue<JsonObject> stored = adsBySection.get(req.param("section_id", ""));
        JsonObject ad = stored == null ? null : stored.peek();
        if (ad != null) {
            ads.add(ad);
        }
        JsonObject answer = FlapStubServer.ok();
        answer.add("ads", ads);
        return answer;
    }

    private void recordImpression(FlapStubServer.Req req) {
        String value = req.param("impression_value");
        if (value != null) {
            String event = req.param("impression_event", "");
            impressions.add(new String[] {value, event});
            if (event.equals("impression")) {
                // an ad that was seen is not served again
                for (Queue<JsonObject> stored : adsBySection.values()) {
                    stored.removeIf(ad -> ad.has("impression_value") && value.equals(ad.get("impression_value").getAsString()));
                }
            }
        }
    }

    FlapStubServer.Resp usage(FlapStubServer.Req req) {
        String data = req.param("data");
        if (data == null) {
            return FlapStubServer.Resp.json(400, FlapStubServer.fail(400, "no data"));
        }
        for (JsonElement event : new JsonParser().parse(data).getAsJsonArray()) {
            usageEvents.add(event.getAsJsonObject());
        }
        return FlapStubServer.Resp.json(200, FlapStubServer.ok());
    }
}
