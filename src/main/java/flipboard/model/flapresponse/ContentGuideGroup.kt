/*
 * Holds an optional title and a list of items, empty by default.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonSerializable

class ContentGuideGroup(
        val title: String?,
        val sections: List<ContentGuideItem> = arrayListOf<ContentGuideItem>()) : JsonSerializable()
