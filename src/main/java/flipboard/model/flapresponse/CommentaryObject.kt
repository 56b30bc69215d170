/*
 * Exposes a nullable comment, a nullable result item and an integer type code.
 */
package flipboard.model.flapresponse

import flipboard.model.Commentary
import flipboard.model.CommentaryResult

interface CommentaryObject {
    val comment: Commentary?
    val commentaryResultItem: CommentaryResult.Item?
    val commentaryType: Int
}
