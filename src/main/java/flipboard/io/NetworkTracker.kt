/*
 * Adds up upload bytes, download bytes and request counts per RequestType key until flushUsage
 * submits one usage event per key and clears the map. trackResponse does nothing when the config
 * disables logging. It builds the key from four things: whether the request hit the service API,
 * the response MIME type, a trimmed base URL and the current network type. Both methods lock the
 * shared map, so calls from several threads add into the same ByteCounts.
 */
package flipboard.io

import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.Response

private val requestCounts = mutableMapOf<RequestType, ByteCounts>()
private val unknownLabel = "unknown"

class NetworkTracker {
    companion object {
        @JvmStatic
        fun trackResponse(request: Request, response: Response) {
            if (!FlipboardManager.configSetting.DisableNetworkUsageLogging) {
                // With no network response, the reply came from the cache, so no bytes moved and
                // nothing is counted.
                if (response.networkResponse() == null) {
                    NetworkManager.log.debug("Url was cached: ${request.url()}")
                } else {
                    val url = request.url()
                    val urlString = url.toString()
                    val host = url.host()
                    val isFlipHost = host?.contains("service.example") ?: false
                    val baseUrl = if (isFlipHost) {
                        val segments = url.pathSegments().take(3)
                        val builder = HttpUrl.Builder().scheme(url.scheme())
                                .host(url.host())
                        if (!segments.isEmpty() && segments[0] == "v1") {
                            segments.forEach {
                                builder.addPathSegment(it)
                            }
                        }
                        builder.toString()
                    } else {
                        unknownLabel
                    }
                    val isFlipApi = isFlipHost && RequestLogEntry.isFlipboardApiRequest(urlString)
                    // contentTypeOf accepts a null MediaType and returns null, which falls back to
                    // unknown.
                    val mimeType = response.body().contentType().contentTypeOf() ?: unknownLabel
                    val networkType = currentNetworkType()
                    val rt = RequestType(isFlipApi, mimeType, baseUrl, networkType)
                    synchronized(requestCounts) {
                        // A missing key starts a fresh ByteCounts, which is written back below so
                        // the new key is stored.
                        val counts = requestCounts[rt] ?: ByteCounts()
                        val requestLength = request.body()?.contentLength() ?: 0L
                        // A length of -1 means unknown, so only positive lengths are added; the
                        // request is still counted either way.
                        if (requestLength > 0L) {
                            counts.upload = counts.upload + requestLength
                        }
                        val contentLength = response.body()?.contentLength() ?: 0L
                        if (contentLength > 0L) {
                            counts.download = counts.download + contentLength
                        }
                        counts.requestCount++
                        requestCounts[rt] = counts
                    }
                }
            }
        }

        private fun MediaType?.contentTypeOf(): String? {
            val type = this?.type()
            val subtype = this?.subtype()
            return when {
                type == null -> null
                subtype == null -> type
                else -> "$type/$subtype"
            }
        }

        private fun currentNetworkType(): String {
            return when {
                // Connectivity is checked before Wi-Fi. Metered Wi-Fi gets its own label, and any
                // connection that is not Wi-Fi counts as cellular.
                !NetworkManager.instance.isConnected() -> "None"
                NetworkManager.instance.isWifi() -> {
                    if (NetworkManager.instance.metered) "wifi-metered" else "wifi"
                }
                else -> "cellular"
            }
        }

        fun flushUsage() {
            synchronized(requestCounts) {
                requestCounts.forEach { (rt, counts) ->
                    val usageEvent = UsageEvent.create(UsageEvent.EventAction.network_usage, UsageEvent.EventCategory.general)
                    // Totals go into generic usage fields: download in number_items, upload in
                    // flip_count and request count in tap_count.
                    usageEvent.set(UsageEvent.CommonEventData.number_items, counts.download)
                    usageEvent.set(UsageEvent.CommonEventData.flip_count, counts.upload)
                    usageEvent.set(UsageEvent.CommonEventData.tap_count, counts.requestCount)
                    usageEvent.set(UsageEvent.CommonEventData.display_style, rt.mimeType)
                    usageEvent.set(UsageEvent.CommonEventData.target_id, if (rt.isFlipboardApiRequest) "Service API" else "other")
                    usageEvent.set(UsageEvent.CommonEventData.method, rt.baseUrl)
                    usageEvent.set(UsageEvent.CommonEventData.type, rt.networkType)
                    usageEvent.submit()
                }
                // Clearing happens under the same lock as the submits, so no update made between
                // them is lost.
                requestCounts.clear()
            }
        }
    }
}
