/*
 * Holds an optional title and a topic list defaulting to empty.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonSerializable
import flipboard.model.TopicInfo

class TopicGroup(val title: String?, val subsections: List<TopicInfo> = emptyList()) : JsonSerializable()
