package flipboard.util

import okhttp3.Interceptor
import okhttp3.Response

internal object UrlNormalizingInterceptor : Interceptor
{
    override fun a(chain: Interceptor.Chain): Response
    {
        val request = chain.a()
        val url = request.a().toString()
        return chain.a(request.c().a(url).a())
    }
}
