@file:JvmName("HomeCarouselHeaderViewKt")

package flipboard.gui.board

/** Three by four. **/
internal val aspectRatio = 0.75f
