/*
 * Holds a list of TocSection results, empty unless a list is given.
 */
package flipboard.model

import flipboard.json.JsonSerializable

class BoardsResponse(val results: List<TocSection> = emptyList()) : JsonSerializable() {

}
