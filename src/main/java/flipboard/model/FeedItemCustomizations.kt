/*
 * Wraps the optional render hints that customize one feed item.
 */
package flipboard.model

import flipboard.json.JsonSerializable

class FeedItemCustomizations(val itemRenderHints: CustomizationsRenderHints?) : JsonSerializable()
