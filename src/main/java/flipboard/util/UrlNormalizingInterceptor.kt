/*
 * Interceptor that passes each request on with its URL rebuilt from the URL's own string form.
 */
package flipboard.util

import okhttp3.Interceptor
import okhttp3.Response

internal object UrlNormalizingInterceptor : Interceptor
{
    override fun intercept(chain: Interceptor.Chain): Response
    {
        val request = chain.request()
        val url = request.url().toString()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}
