@file:JvmName("HomeCarouselPagerAdapterKt")

package flipboard.gui.board

import flipboard.util.Log

/** Default values. **/
internal val initialPage = 0
internal val defaultPageCount = 1

/** Log tagging. **/
internal val log = Log.getLog("home carousel pager")
