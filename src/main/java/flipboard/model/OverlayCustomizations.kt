package flipboard.model

import flipboard.json.JsonSerializable

/**
 * Instructions on how to create an overlay.
 */
class OverlayCustomizations(
    /** Maximum height of the image. */
    val imageMaxHeight: Float,
    /** Bottom space of the rect to not draw the items. */
    val bottomInset: Float,
    /** Vertical alignment of the text parts */
    val verticalAlignment: String?,
    /** Right space of the rect to not draw the items. */
    val rightInset: Float,
    /** Font weight */
    val fontWeight: String?,
    /** Font type */
    val fontType: String?,
    /** Top space of the rect to not draw the items. */
    val topInset: Float,
    /** Image of the overlay. */
    val image: Image?,
    /** Horizontal alignment within the bounds of the item rect. */
    val horizontalAlignment: String?,
    /** Left space of the rect to not draw the items. */
    val leftInset: Float,
    /** Font size */
    val fontSize: Int,
    /** Line height multiple */
    val lineHeightMultiple: Float,
    /** Maximum width of the image. */
    val imageMaxWidth: Float,
    /** Text of the overlay */
    val text: String?,
    /** Link to take the user to */
    val clickOutURL: String?,
    /** Index of the target magazine page */
    val targetMultipageIndex: Int
) : JsonSerializable()
