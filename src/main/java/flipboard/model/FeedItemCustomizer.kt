/*
 * Pairs an optional url and id with optional item customizations.
 */
package flipboard.model

import flipboard.json.JsonSerializable

class FeedItemCustomizer(val url: String?, val id: String?, val customizations: FeedItemCustomizations?) : JsonSerializable()
