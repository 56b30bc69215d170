/*
 * Fetches a URL's bytes and media type through the image download client.
 */
package flipboard.util

import rx.functions.Func1

internal object ImageBytesDownloadFunc : Func1<Any, Any> {
    override fun call(url: Any?): Any {
        return Download.fetchBytesAndMediaTypeWith(url as String, Load.imageDownloadClient)
    }
}
