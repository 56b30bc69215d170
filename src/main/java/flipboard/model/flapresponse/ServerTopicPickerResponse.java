/*
 * Response holding a list of TopicInfo results and a pageKey string, alongside the inherited
 * status fields.
 */
package flipboard.model.flapresponse;

import flipboard.model.TopicInfo;

import java.util.List;

public class ServerTopicPickerResponse extends FlipboardBaseResponse {
    public List<TopicInfo> results;
    public String pageKey;
}
