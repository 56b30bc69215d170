package flipboard.util

import flipboard.io.NetworkManager
import flipboard.service.FlipboardManager

import okhttp3.OkHttpClient

internal object LoadImageDownloadClientClosure2 : () -> OkHttpClient
{
    override fun invoke(): OkHttpClient
    {
        val builder = NetworkManager.instance.client.newBuilder()

        // The disk cache is set up on the io executor
        FlipboardManager.instance.postOnIo(ImageDownloadClientSetup(builder))

        builder.interceptors().add(UseCacheInterceptor())

        builder.addInterceptor(UrlNormalizingInterceptor)

        return builder.build()
    }
}
