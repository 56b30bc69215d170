/*
 * Defines top-level string keys; the first four are reassignable vars, while navFromExtra is
 * read-only.
 */
package flipboard.create_magazine

var magazineIdExtra = "magazine_id"
var wasGroupExtra = "magazine_was_group"
var addToHomeExtra = "add_to_home"
var magazineTypeExtra = "magazine_type"

val navFromExtra = "extra_nav_from"
