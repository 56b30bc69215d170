/*
 * Declares a single top-level logger created under the name "paginator".
 */
@file:JvmName("SectionPaginatorKt")

package flipboard.gui.section

import flipboard.util.Log

val paginatorLog = Log.getLog("paginator")
