/*
 * Blocks web requests whose host, or any parent domain of it, is in a host-name list downloaded
 * from the URL given in the config, and counts blocked responses for usage reporting.
 * onConfigUpdated cancels any earlier download and, when blocking is enabled, fetches the list and
 * passes its bytes to loadHostNames, which swaps in a new set. shouldBlock checks names against
 * that set. createBlockedResponse builds an empty reply and bumps a counter, which
 * reportBlockedCount submits and resets to zero.
 */
package flipboard.io

import android.util.Pair
import android.webkit.WebResourceResponse
import flipboard.abtest.ExperimentFlags
import flipboard.model.ConfigSetting
import flipboard.service.FlipboardManager
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Log
import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicInteger
import rx.Subscription

private val log = Log.getLog("adbBock")
/**
 * loadHostNames replaces this set as a whole and never mutates it; while it is empty, shouldBlock
 * returns false.
 */
private var hostNames = setOf<String>()

object AdBlockHelper {
    private val blockedCount = AtomicInteger()
    private val mimeType = "text/plain"
    private val encoding = "utf-8"
    private val emptyBody = "".toByteArray()
    private var blockSubscription: Subscription? = null

    @JvmStatic
    @Synchronized
    fun onConfigUpdated(config: ConfigSetting) {
        // Cancels the download from a previous config first, so an older list cannot arrive after
        // a newer one. If the new config has no URL or blocking is off, the already loaded set is
        // kept.
        blockSubscription?.unsubscribe()
        val url = config.AdBlockListUrl
        if (url != null) {
            if (isAdBlockingEnabled()) {
                blockSubscription = FlipboardManager.getRemoteFile(url).asObservable().subscribe(object : ObserverAdapter<Any>() {
                    override fun onNext(value: Any) {
                        @Suppress("UNCHECKED_CAST")
                        loadHostNames((value as Pair<String, ByteArray>).second)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        e.printStackTrace()
                    }
                })
            }
        }
    }

    @JvmStatic
    fun loadHostNames(bytes: ByteArray) {
        // Bytes are decoded as UTF-8, each line becomes one entry, and duplicate lines collapse in
        // the set.
        val lines = String(bytes).lineSequence().toSet()
        if (log.enabled) {
            log.info("Done adding host names, got ${lines.size} of them")
        }
        hostNames = lines
    }

    /**
     * Determine if a request is blocked, with optional logging. The host name and each of its
     * parent domains are checked against the loaded host names.
     */
    @JvmStatic
    fun shouldBlock(hostName: String): Boolean {
        if (isAdBlockingEnabled() && hostNames.isNotEmpty()) {
            if (log.enabled) {
                log.info("Processing $hostName")
            }
            // Walks from the full name up through its parent domains by dropping the first label
            // each time, e.g. ads.cdn.example.com, cdn.example.com, example.com, com.
            // substringAfter returns its input unchanged once no dot remains, which ends the
            // sequence.
            val blockedBy = generateSequence(hostName) {
                val s = it.substringAfter('.', it)
                if (s == it) {
                    null
                } else {
                    s
                }
            }.firstOrNull { hostNames.contains(it) }
            val blocked = blockedBy != null
            if (blocked && log.enabled) {
                log.info("Blocked $hostName based on its component $blockedBy")
            }
            return blocked
        }
        return false
    }

    private fun isAdBlockingEnabled(): Boolean {
        return FlipboardManager.configSetting.BlockAdsInWebViews && ExperimentFlags.experiment246Enabled
    }

    @JvmStatic
    fun createBlockedResponse(): WebResourceResponse? {
        // The tally counts blocked responses actually built, not shouldBlock calls.
        blockedCount.incrementAndGet()
        return WebResourceResponse(mimeType, encoding, ByteArrayInputStream(emptyBody))
    }

    @JvmStatic
    fun reportBlockedCount() {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.ads_blocked, UsageEvent.EventCategory.general)
        // getAndSet(0) reads and resets in one step, so a block counted during reporting goes into
        // the next report instead of being lost.
        usageEvent.set(UsageEvent.CommonEventData.flip_count, blockedCount.getAndSet(0))
        usageEvent.submit()
    }
}
