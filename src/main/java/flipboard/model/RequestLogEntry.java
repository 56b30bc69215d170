/*
 * Log record of one HTTP request: start time, duration, status, body and response sizes, method,
 * job id and parsed response. clear resets all ten fields to zero, null or false.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.Map;

public class RequestLogEntry extends JsonSerializable {
    public long startTimeUTC;
    public String url;
    public long timeTakenMillis;
    public int statusCode;
    public long postBodySizeBytes;
    public String flJobId;
    public String httpMethod;
    public boolean finished;
    public long responseSizeBytes;
    public Map<String, Object> response;

    public boolean isFlipboardApiRequest() {
        return isFlipboardApiRequest(this.url);
    }
    public static boolean isFlipboardApiRequest(String url) {
        // Plain substring checks on the whole URL, with no host parsing; a null URL gives false,
        // and the three excluded substrings override the match.
        return url != null && url.contains("flipboard.com")
            && !url.contains("cdn.flipboard.com")
            && !url.contains("jira.flipboard.com")
            && !url.contains("flipboard.com/v1/static");
    }
    public void clear() {
        startTimeUTC = 0;
        url = null;
        timeTakenMillis = 0;
        statusCode = 0;
        postBodySizeBytes = 0;
        flJobId = null;
        httpMethod = null;
        finished = false;
        responseSizeBytes = 0;
        response = null;
    }
}
