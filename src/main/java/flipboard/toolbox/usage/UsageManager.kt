/*
 * Collects usage events and uploads them in batches. submit pushes each event onto a serialized
 * subject; the pipeline set up in init groups events until one second passes with no new event,
 * then serializes the batch, URL-encodes it as a form field, deflates it and posts it with OkHttp.
 * Batches that cannot be sent, or that the server rejects, are appended to a file in the app's
 * files directory. networkBecameAvailable reads and deletes that file and sends its contents
 * through the same deflate-and-upload path. Subclasses supply the serialization, version and
 * product type, and may override the other fields.
 */
package flipboard.toolbox.usage

import android.content.Context
import android.util.Pair
import flipboard.toolbox.HttpUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

/**
 * UsageManager is intended to track usage events and upload them to the usage server
 */
abstract class UsageManager protected constructor(context: Context, private val httpClient: OkHttpClient) {
    @Suppress("PropertyName")
    abstract val version: String?
    @Suppress("PropertyName", "unused")
    abstract val productType: UsageEvent.ProductType

    /**
     * The open properties here default to null, 0 or false unless a subclass overrides them.
     */
    @Suppress("PropertyName")
    open val udid: String?
        get() = null

    @Suppress("PropertyName")
    open val sessionId: String?
        get() = null

    @Suppress("PropertyName", "unused")
    open val userId: Int
        get() = 0

    @Suppress("PropertyName")
    open val appMode: String?
        get() = null

    @Suppress("PropertyName")
    open val activatedVersion: String?
        get() = null

    @Suppress("PropertyName")
    open val runningExperiments: String?
        get() = null

    @Suppress("PropertyName")
    open val contentGuideEdition: String?
        get() = null

    @Suppress("PropertyName")
    open val usageUrl: String?
        get() = null

    @Suppress("PropertyName")
    open val networkOperatorName: String?
        get() = null

    @Suppress("PropertyName")
    open val network: String?
        get() = null

    @Suppress("PropertyName")
    open val isChina: Boolean = false

    /**
     * Holds unsent batches, one line per batch, until getAndEmptyCache deletes the file.
     */
    private val usageCacheFile: File = File(context.filesDir, "usage-events.json")

    /**
     * Serialized so that submit may be called from several threads without breaking Rx's rule that
     * onNext calls must not overlap.
     */
    val eventBus: SerializedSubject<UsageEvent, UsageEvent> = SerializedSubject(PublishSubject.create<UsageEvent>())
    /**
     * Running total of request and response body bytes for uploads that got a response.
     */
    val bytesTransferred: AtomicLong = AtomicLong()

    /**
     * Computed once at construction: raw zone offset plus the current DST offset, in minutes. For
     * example, 3,600,000 + 3,600,000 ms gives 120.
     */
    val utcOffsetMinutes: Int = run {
        val calendar = Calendar.getInstance()
        val zoneOffset = calendar.get(Calendar.ZONE_OFFSET)
        (zoneOffset + calendar.get(Calendar.DST_OFFSET)) / 60 / 1000
    }

    init {
        // The debounced stream marks batch boundaries: a batch closes 1,000 ms after its last
        // event, so events arriving closer together than that stay in one batch.
        eventBus.buffer(eventBus.debounce(GROUPING_TIME.toLong(), TimeUnit.MILLISECONDS))
                .map(this::deflate) // Map to Pair<List<UsageEvent>, byte[]> tuple with deflated event data
                .subscribe { pair -> upload(pair.first, pair.second) }
    }

    /**
     * Must parse what addToCache writes: serialized events, with a newline after each batch.
     */
    abstract fun readValues(`in`: InputStream): List<UsageEvent>

    abstract fun serialize(value: Any): String

    abstract fun serialize(value: Any, out: OutputStream)

    /**
     * Serializes the whole list, URL-encodes it as the value of a data form field, then deflates
     * those bytes. The list is kept alongside so upload can cache it if sending fails.
     */
    fun deflate(usageEvents: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
        return Pair(usageEvents, HttpUtil.deflate("data=${HttpUtil.urlEncode(serialize(usageEvents))}".toByteArray()))
    }

    fun submit(usageEvent: UsageEvent) {
        eventBus.onNext(usageEvent)
    }

    /**
     * @param usageEvents   event to be posted to the usage server
     * @param deflatedBytes deflated usage event data
     */
    fun upload(usageEvents: List<UsageEvent>, deflatedBytes: ByteArray) {
        // An empty batch, such as a drain with no cache file, does nothing.
        if (usageEvents.isNotEmpty()) {
            // When the network is unavailable, the batch goes straight to the cache file.
            if (isNetworkAvailable) {
                // The deflate Content-Encoding header matches the body produced by deflate().
                val request = Request.Builder()
                        .url(usageUrl)
                        .header("Content-Encoding", "deflate")
                        .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), deflatedBytes))
                        .build()

                httpClient.newCall(request).enqueue(object : Callback {
                    // On a network error, the events are written to the cache file before they are
                    // recycled.
                    override fun onFailure(call: Call, e: IOException) {
                        addToCache(usageEvents)
                        UsageEvent.recycle(usageEvents)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // A non-2xx reply is also cached, but the byte count and recycling still
                        // happen.
                        if (!response.isSuccessful) {
                            addToCache(usageEvents)
                        }
                        // contentLength returns -1 when the length is unknown; taking the max with
                        // 0 keeps the total from shrinking.
                        bytesTransferred.addAndGet(
                                Math.max(0, response.request().body().contentLength())
                                        + Math.max(0, response.body().contentLength())
                        )
                        // In every branch, recycling comes after addToCache, so the events are
                        // written before they are handed to recycle.
                        UsageEvent.recycle(usageEvents)
                        // Closing the body releases the connection.
                        response.body().close()
                    }
                })
            } else {
                addToCache(usageEvents)
                UsageEvent.recycle(usageEvents)
            }
        }
    }

    /**
     * Synchronized with getAndEmptyCache so an append cannot interleave with a read-and-delete.
     * The file is opened in append mode, and all events of a batch go on one line.
     */
    @Synchronized protected fun addToCache(usageEvents: List<UsageEvent>) {
        FileOutputStream(usageCacheFile, true).use { fileStream ->
            for (usageEvent in usageEvents) {
                serialize(usageEvent, fileStream)
            }
            fileStream.write('\n'.toInt())
        }
    }

    /**
     * Returns an empty list when no file exists; otherwise it parses the whole file and deletes
     * it, so each cached event is returned once.
     */
    @Synchronized fun getAndEmptyCache(): List<UsageEvent> {
        var events: List<UsageEvent> = emptyList()
        if (usageCacheFile.exists()) {
            FileInputStream(usageCacheFile).use { fileStream ->
                events = readValues(fileStream).toList()
                usageCacheFile.delete()
            }
        }
        return events
    }

    /**
     * Subclasses can override this to send batches to the cache while offline.
     */
    protected open val isNetworkAvailable: Boolean
        get() = true

    /**
     * Drains the cache on an io thread and uploads its events as one batch. If the network is down
     * again by then, upload writes them back to the cache.
     */
    fun networkBecameAvailable() {
        if (isNetworkAvailable) {
            Observable.just<Any>(null).subscribeOn(Schedulers.io())
                    .map { getAndEmptyCache() }
                    .map(this::deflate) // Map to Pair<List<UsageEvent>, byte[]> tuple with deflated event data
                    .subscribe { pair -> upload(pair.first, pair.second) }
        }
    }

    companion object {
        /**
         * Quiet period, in milliseconds, that ends a batch.
         */
        val GROUPING_TIME = 1_000

        @JvmStatic
        fun constructAppVersionString(versionName: String, buildNumber: Int, debugBuild: Boolean): String {
            // For example, "5.2", 1234 and true give "5.2-1234d".
            return versionName + '-' + buildNumber + if (debugBuild) "d" else ""
        }
    }
}
