/*
 * Holds the three distinct row view types (header 0, add source 1, source 2) that the adapter
 * compares against.
 */
@file:JvmName("ContentGuideBagBoardAdapterKt")

package flipboard.gui

private val headerType: Int = 0

private val addSourceType: Int = 1

private val sourceType: Int = 2


fun getHeaderType(): Int {
    return headerType
}

fun getAddSourceType(): Int {
    return addSourceType
}

fun getSourceType(): Int {
    return sourceType
}
