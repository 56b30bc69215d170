/*
 * Describes one gallery layout entry by an optional list of frame floats.
 */
package flipboard.model

import flipboard.json.JsonSerializable

class GalleryCustomizations(val frame: List<Float>?) : JsonSerializable()
