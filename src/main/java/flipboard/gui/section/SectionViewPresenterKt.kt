@file:JvmName("SectionViewPresenterKt")

package flipboard.gui.section

import flipboard.util.Log

var visibilityThreshold = 0.9

/**
 * Logs under the tag "section_view_fragment", not under the presenter's name.
 */
val presenterLog = Log.getLog("section_view_fragment")

var requestCode = 20034

/**
 * Over-flip angle (radians) of the head or tail page past which releasing refreshes or loads more. The flip view
 * stops over-flips at about 1.4 rad.
 */
const val overFlipRefreshThreshold = 1.05f
