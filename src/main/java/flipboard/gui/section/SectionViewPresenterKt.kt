@file:JvmName("SectionViewPresenterKt")

package flipboard.gui.section

import flipboard.util.Log

var visibilityThreshold = 0.9

val log = Log.getLog(Log.defaultConfig, "section_view_fragment")

var requestCode = 20034
