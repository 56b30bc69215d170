/*
 * Wraps a non-null list of topic groups, with no default.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonSerializable

class CustomizeBoardResponse(val groups: List<TopicGroup>) : JsonSerializable()
