/*
 * Caption space in dp that BigCaptionItemView subtracts when measuring its caption.
 */
package flipboard.gui.section.item

val reservedCaptionHeight = 200F
