@file:JvmName("AvatarChooserComponentKt")

package flipboard.gui

/**
 * Request codes that tell camera results apart from gallery results.
 */
internal val cameraRequestCode = 123

internal val galleryRequestCode = 124

// Width and height the chosen image is scaled to before it is uploaded.
internal val AVATAR_SIZE = 256
