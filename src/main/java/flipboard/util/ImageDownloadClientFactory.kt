package flipboard.util

import flipboard.io.NetworkManager
import flipboard.service.FlipboardManager

import okhttp3.OkHttpClient

internal object ImageDownloadClientFactory : () -> OkHttpClient
{
    override fun invoke(): OkHttpClient
    {
        // Starts from the shared client's builder, so its settings carry over while the
        // interceptors added below affect only image downloads.
        val builder = NetworkManager.instance.client.newBuilder()

        // The disk cache is set up before the client is built
        ImageDownloadClientSetup(builder).invoke()

        // Application interceptors run in the order added, so cache handling comes before URL
        // normalizing.
        builder.interceptors().add(UseCacheInterceptor())

        builder.addInterceptor(UrlNormalizingInterceptor)

        return builder.build()
    }
}
