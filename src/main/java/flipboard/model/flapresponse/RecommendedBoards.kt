/*
 * Holds optional recommended and editorial topic lists and checks whether either is usable.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonSerializable
import flipboard.model.TopicInfo
import flipboard.toolbox.isNotNullOrEmpty

class RecommendedBoards(val recommendedResults: List<TopicInfo>?,
                        val editorialResults: List<TopicInfo>?) : JsonSerializable() {
    /**
     * Passes when isNotNullOrEmpty holds for either list; one is enough.
     */
    fun isValid(): Boolean {
        return recommendedResults.isNotNullOrEmpty() || editorialResults.isNotNullOrEmpty()
    }
}
