/*
 * Key for aggregating network usage; data-class equality merges requests whose four fields match.
 */
package flipboard.io

data class RequestType(
        val isFlipboardApiRequest: Boolean,
        val mimeType: String,
        val baseUrl: String,
        val networkType: String
)
