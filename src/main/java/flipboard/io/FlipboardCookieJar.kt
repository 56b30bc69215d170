/*
 * Keeps cookies only for the two service hosts. A response from either host replaces the whole
 * stored list, and a request to either host gets that list back. Other hosts neither store nor
 * receive cookies.
 */
package flipboard.io

import flipboard.util.Log
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

private val log = Log.getLog("cookies")

class FlipboardCookieJar : CookieJar {
    private var cookies = listOf<Cookie>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (url.isFlipboardHost()) {
            // Replaces rather than merges earlier cookies.
            this.cookies = cookies
        } else if (log.enabled) {
            log.debug("Rejecting cookies from $url")
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return if (url.isFlipboardHost()) {
            cookies
        } else {
            listOf()
        }
    }

    private fun HttpUrl.isFlipboardHost(): Boolean {
        return when (host()) {
            "prod.service.example", "staging.service.example" -> true
            else -> false
        }
    }
}
