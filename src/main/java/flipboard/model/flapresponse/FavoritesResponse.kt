/*
 * Holds an optional list of sections and a version defaulting to zero.
 */
package flipboard.model.flapresponse

import flipboard.model.FlapObjectResult
import flipboard.model.TocSection

class FavoritesResponse(val results: List<TocSection>?, val version: Int = 0) : FlapObjectResult<Any>()
