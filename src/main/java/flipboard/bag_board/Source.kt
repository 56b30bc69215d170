/*
 * Holds one section's display data and its mutable selection flag, which starts unselected.
 */
package flipboard.bag_board

import flipboard.model.Image

class Source @JvmOverloads constructor(val remoteId: String, internal val title: String, internal val subtitle: String?, internal val image: Image?, internal val centerCrop: Boolean, var selected: Boolean = false)
