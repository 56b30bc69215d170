/*
 * JSON-serializable holder pairing TocSection entries with a version number.
 */
package flipboard.io

import flipboard.json.JsonSerializable
import flipboard.model.TocSection

class FavoritesWithVersion(
        val value: List<TocSection>,
        val version: Int
) : JsonSerializable()
