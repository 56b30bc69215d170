package flipboard.gui.personal

import flipboard.util.Log

private val tocLog = Log.create(Log.defaultConfig, "toc")
private val defaultColumns = 2
private val defaultRows = 2
