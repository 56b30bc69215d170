/*
 * Carries nine immutable values for one guide entry: eight nullable strings and images, plus a
 * non-null integer follower count.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonSerializable
import flipboard.model.Image

class ContentGuideItem(
        val type: String?,
        val service: String?,
        val title: String?,
        val remoteid: String?,
        val image: Image?,
        val authorImage: Image?,
        val description: String?,
        val followers: Int,
        val feedType: String?
) : JsonSerializable()
