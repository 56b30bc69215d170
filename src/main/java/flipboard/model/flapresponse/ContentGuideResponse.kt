/*
 * Wraps a non-null list of groups, each with title and items.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonSerializable

class ContentGuideResponse(val groups: List<ContentGuideGroup>) : JsonSerializable()
