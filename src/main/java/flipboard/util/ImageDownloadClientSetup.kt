/*
 * Sets up the shared OkHttp disk cache when invoked. It picks the external or internal cache
 * directory, deletes the one not used, and sizes the cache from the preference. It then publishes
 * the Cache on Load under Load.lock and attaches it to the given builder. Threads waiting on that
 * lock are woken once the cache exists.
 */
package flipboard.util

import android.content.Context

import flipboard.activities.FLPreferenceFragment
import flipboard.app.FlipboardApplication
import flipboard.service.FlipboardManager
import flipboard.toolbox.JavaUtil

import kotlin.Unit

import okhttp3.Cache
import okhttp3.OkHttpClient

internal class ImageDownloadClientSetup(private val builder: OkHttpClient.Builder):() -> Unit
{
    override fun invoke():Unit
    {
        val context = FlipboardApplication.instance
        // Reads the stored choice, defaulting to "external" when absent.
        val cacheLocation = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).getString("cache_location", "external") ?: "external"
        try {
            Load.diskCacheDir = Load.getCacheDirectory(context, cacheLocation)
        } catch (npe: NullPointerException) {
            FlipboardUtil.reportCrash(npe, null)
        }

        // A null directory, or one left unset after the caught NullPointerException, falls back to
        // internal storage. The other directory is always deleted so only one cache stays on disk.
        if (Load.diskCacheDir == null) {
            Load.diskCacheDir = Load.getCacheDirectory(context, "internal")
            JavaUtil.deleteRecursively(Load.getCacheDirectory(context, "external"))
        } else {
            JavaUtil.deleteRecursively(Load.getCacheDirectory(context, "internal"))
        }

        var maxCacheSize = FlipboardManager.instance.sharedPrefs.getString("cache_size", "128MB") ?: "128MB"
        // The preference is expected to end in a two-letter unit: "128MB" becomes "128".
        maxCacheSize = maxCacheSize.substring(0, maxCacheSize.length - 2)
        // Sizes below 32 are raised to 32, so "16MB" gives 32.
        var maxCacheSizeInBytes = Math.max(32L, java.lang.Long.parseLong(maxCacheSize))
        // Megabytes to bytes: 128 becomes 134217728.
        maxCacheSizeInBytes *= (1024*1024).toLong()


        Load.diskCacheReady = FlipboardManager.instance.sharedPrefs.getBoolean("animate_gifs", FLPreferenceFragment.lowMemory)

        // After we set the disk cache directory, we can make the disk cache
        synchronized(Load.lock) {
            // notifyAll wakes any thread waiting on Load.lock for the cache to exist.
            Load.diskCache = Cache(Load.diskCacheDir, maxCacheSizeInBytes)
            builder.cache(Load.diskCache)
            (Load.lock as Object).notifyAll()
        }
    }


}
