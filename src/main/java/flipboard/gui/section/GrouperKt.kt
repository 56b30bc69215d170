/*
 * Holds the template search's look-ahead depth and its logger.
 */
package flipboard.gui.section

import flipboard.util.Log

var lookAheadCount = 1

val log = Log.getLog("templates")
