/*
 * Feeds the base UsageManager the app's version, Android product type, device id, numeric user id,
 * usage host and connectivity, and stores events as Gson JSON. serialize writes one value as UTF-8
 * bytes, and readValues reads a run of such values back. The companion's lazily built
 * sharedInstance registers itself as UsageEvent's shared manager unless one is already set. The
 * companion's static helpers build general-category events and submit them, and each alias just
 * forwards to submitEvent or submitUsageEvent.
 */
package flipboard.usage

import android.content.Context
import com.google.gson.JsonStreamParser
import flipboard.io.NetworkManager
import flipboard.json.JsonSerializationWrapper
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.PrintWriter
import java.io.StringWriter

/**
 * The app's usage manager: events go to the usage host the config names (`UsageV2Host`), with the app's version, device and
 * user; events that could not be sent wait in a file until the network is back.
 */
class FlipboardUsageManager private constructor(context: Context) : UsageManager(context, NetworkManager.instance.httpClient) {

    override val version: String?
        get() = FlipboardManager.getAppVersion()

    override val productType: UsageEvent.ProductType
        get() = UsageEvent.ProductType.android

    override val udid: String?
        get() = FlipboardManager.getUdid()

    /**
     * A uid that is not a whole number in Int range, such as an empty or non-numeric string,
     * becomes 0.
     */
    override val userId: Int
        get() = FlipboardManager.user.uid.toIntOrNull() ?: 0

    override val usageUrl: String?
        get() = FlipboardManager.configSetting.UsageV2Host

    override val isNetworkAvailable: Boolean
        get() = NetworkManager.instance.isConnected()

    override fun readValues(`in`: InputStream): List<UsageEvent> {
        val events = ArrayList<UsageEvent>()
        // JsonStreamParser reads JSON values one after another with no separator needed, so a file
        // holding several events written back to back by serialize comes back as a list.
        val parser = JsonStreamParser(InputStreamReader(`in`, Charsets.UTF_8))
        while (parser.hasNext()) {
            val element = parser.next()
            val event = JsonSerializationWrapper.fromJson(element.toString(), UsageEvent::class.java)
            // Elements for which the wrapper returns null are dropped, and the rest of the stream
            // is still read.
            if (event != null) {
                events.add(event)
            }
        }
        return events
    }

    override fun serialize(value: Any): String = JsonSerializationWrapper.toJson(value)

    override fun serialize(value: Any, out: OutputStream) {
        // UTF-8 here matches the charset readValues uses to read the stream back.
        out.write(serialize(value).toByteArray(Charsets.UTF_8))
    }

    /** Keeps a crash report for the next upload: the app is about to die, so it is written to the cache file. */
    fun recordUncaughtException(thread: Thread, ex: Throwable) {
        val trace = StringWriter()
        ex.printStackTrace(PrintWriter(trace))
        val event = UsageEvent.create(UsageEvent.EventAction.crash_report, UsageEvent.EventCategory.app)
        event.set(UsageEvent.CommonEventData.type, ex.javaClass.name)
        event.set("thread", thread.name)
        event.set("message", ex.message)
        event.set("stacktrace", trace.toString())
        try {
            // The event goes straight into the cache through addToCache instead of being
            // submitted. Any exception is swallowed, so recording a crash report never throws.
            addToCache(listOf(event))
        } catch (e: Exception) {
            // nothing more can be done while crashing
        }
    }

    companion object {
        @JvmStatic
        val sharedInstance: FlipboardUsageManager by lazy {
            val manager = FlipboardUsageManager(FlipboardManager.getAppContext())
            // An already registered manager is kept, but this new instance is still what
            // sharedInstance returns.
            if (UsageEvent.sharedUsageManager == null) {
                UsageEvent.sharedUsageManager = manager
            }
            manager
        }

        /** Sends an event of [action] (usually "unwanted": something that should not happen did) of [type]. */
        @JvmStatic
        fun submitEvent(action: UsageEvent.EventAction, type: String) {
            // Reading sharedInstance forces the lazy setup, so the manager is registered with
            // UsageEvent before the event is created and submitted.
            sharedInstance
            val event = UsageEvent.create(action, UsageEvent.EventCategory.general)
            event.set(UsageEvent.CommonEventData.type, type)
            event.submit()
        }

        /**
         * This alias and the next four all do exactly what submitEvent does.
         */
        @JvmStatic
        fun logEvent(action: UsageEvent.EventAction, type: String) = submitEvent(action, type)

        @JvmStatic
        fun logUnwanted(action: UsageEvent.EventAction, type: String) = submitEvent(action, type)

        @JvmStatic
        fun record(action: UsageEvent.EventAction, type: String) = submitEvent(action, type)

        @JvmStatic
        fun sendUsageEvent(action: UsageEvent.EventAction, type: String) = submitEvent(action, type)

        @JvmStatic
        fun trackEvent(action: UsageEvent.EventAction, type: String) = submitEvent(action, type)

        /** Sends a measured event (a load time, a duration) of [type] about a section. */
        @JvmStatic
        fun submitUsageEvent(action: UsageEvent.EventAction, type: String, method: String?, sectionId: String?,
                             partnerId: String?, source: String?, url: String?, value: Long) {
            sharedInstance
            val event = UsageEvent.create(action, UsageEvent.EventCategory.general)
            event.set(UsageEvent.CommonEventData.type, type)
            event.set(UsageEvent.CommonEventData.method, method)
            event.set(UsageEvent.CommonEventData.section_id, sectionId)
            event.set(UsageEvent.CommonEventData.partner_id, partnerId)
            event.set(UsageEvent.CommonEventData.source, source)
            event.set(UsageEvent.CommonEventData.url, url)
            // The measured value is stored as the duration field.
            event.set(UsageEvent.CommonEventData.duration, value)
            event.submit()
        }

        /**
         * This takes source before partnerId and passes them in submitUsageEvent's order, with
         * partnerId first. Swapping them at a call site would mislabel both fields.
         */
        @JvmStatic
        fun submitTimingEvent(action: UsageEvent.EventAction, type: String, method: String?, sectionId: String?,
                              source: String?, partnerId: String?, url: String?, duration: Long) =
                submitUsageEvent(action, type, method, sectionId, partnerId, source, url, duration)
    }
}
