/*
 * Pairs a section with a time value in a plain immutable holder.
 */
package flipboard.gui.section

import flipboard.service.Section

class ItemUsage(val section: Section, val time: Long)
