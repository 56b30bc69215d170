package flapstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for the issue tracker (Jira's REST API, version 2) that the app's issue reporter posts to, at the
 * app's jira_baseurl, by default {base}jira/: rest/api/2/issue files an issue and answers its key,
 * rest/api/2/issue/{key}/comment adds a comment to a filed issue, and rest/api/2/user/search finds the stand-in's
 * Flipboard accounts whose username, email or name holds the text asked for (by their email address).
 */
public final class IssueTracker {

    private final FlapStubServer server;
    private final AtomicInteger nextId = new AtomicInteger(10001);
    private final AtomicInteger nextNumber = new AtomicInteger(1);
    /** The filed issues by key: their fields as sent, and a "comments" array of the comments' bodies. */
    private final Map<String, JsonObject> issues = new ConcurrentHashMap<>();

    IssueTracker(FlapStubServer server) {
        this.server = server;
    }

    /** The filed issue's fields as the app sent them, with the bodies of its comments ("comments"); null if none. */
    public JsonObject issue(String key) {
        return issues.get(key);
    }

    /** Answers jira/rest/api/2/... (the segments after "jira"). */
    FlapStubServer.Resp serve(FlapStubServer.Req req) {
        List<String> seg = req.segments.subList(4, req.segments.size());
        if (seg.size() == 2 && seg.get(0).equals("user") && seg.get(1).equals("search")) {
            return FlapStubServer.Resp.json(200, findUsers(req.param("username", "").toLowerCase(Locale.ROOT)));
        }
        if (!req.method.equals("POST") || !seg.get(0).equals("issue")) {
            return error(404, "No such resource");
        }
        JsonObject sent = new JsonParser().parse(new String(req.body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject answer = new JsonObject();
        if (seg.size() == 1) {
            JsonObject issue = sent.getAsJsonObject("fields");
            issue.add("comments", new JsonArray());
            String key = "AND-" + nextNumber.getAndIncrement();
            issues.put(key, issue);
            answer.addProperty("key", key);
        } else if (seg.size() == 3 && seg.get(2).equals("comment")) {
            JsonObject issue = issues.get(seg.get(1));
            if (issue == null) {
                return error(404, "Issue does not exist or you do not have permission to see it.");
            }
            issue.getAsJsonArray("comments").add(sent.get("body"));
            answer.addProperty("id", String.valueOf(nextId.getAndIncrement()));
        } else {
            return error(404, "No such resource");
        }
        return FlapStubServer.Resp.json(201, answer);
    }

    private JsonArray findUsers(String text) {
        JsonArray found = new JsonArray();
        for (Accounts.User user : server.accounts.users.values()) {
            String all = (user.username + " " + user.email + " " + user.realName).toLowerCase(Locale.ROOT);
            if (!text.isEmpty() && user.email != null && all.contains(text)) {
                JsonObject o = new JsonObject();
                o.addProperty("emailAddress", user.email);
                found.add(o);
            }
        }
        return found;
    }

    private static FlapStubServer.Resp error(int status, String message) {
        JsonObject o = new JsonObject();
        JsonArray messages = new JsonArray();
        messages.add(message);
        o.add("errorMessages", messages);
        return FlapStubServer.Resp.json(status, o);
    }
}
