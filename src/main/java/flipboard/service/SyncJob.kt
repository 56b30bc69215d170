/*
 * Syncs sections for offline reading on a background thread. Sections are handled in order: each
 * is refreshed, the thread waits for its END_UPDATE message for up to 60 seconds, then up to 30 of
 * its images are downloaded through the app's shared HTTP client.
 */
package flipboard.service

import flipboard.activities.FlipboardActivity
import flipboard.io.NetworkManager
import flipboard.toolbox.Observer
import flipboard.util.Log
import okhttp3.Request
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Fetches sections for offline reading: each section is refreshed in turn, then the images of its items are
 * fetched into the HTTP cache.
 */
class SyncJob(private val activity: FlipboardActivity, sections: List<Section>) {
    /**
     * A copy, so later changes to the caller's list don't change this run.
     */
    private val sections: List<Section> = ArrayList(sections)

    fun start() {
        log.info("offline sync of %d sections from %s", sections.size, activity.javaClass.simpleName)
        Thread({ run() }, "sync-job").start()
    }

    private fun run() {
        for (section in sections) {
            if (!NetworkManager.instance.isConnected()) {
                log.info("offline sync stopped: no network")
                return
            }
            val updated = CountDownLatch(1)
            // Added before the refresh starts, so a quick END_UPDATE is not missed.
            val observer = Observer<Section, Section.Message, Any> { _, message, _ ->
                if (message == Section.Message.END_UPDATE) {
                    updated.countDown()
                }
            }
            section.addObserver(observer)
            try {
                // The wait result is ignored, so images are still fetched after a timeout.
                if (Section.refreshSection(section, true)) {
                    updated.await(UPDATE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                }
            } finally {
                section.removeObserver(observer)
            }
            fetchImages(section)
        }
        log.info("offline sync done")
    }

    private fun fetchImages(section: Section) {
        val client = NetworkManager.instance.httpClient
        // A group's children stand in for it, and duplicates go before the cap. For example, 40
        // items sharing 10 URLs fetch 10.
        val urls = section.items.asSequence()
                .flatMap { item -> (item.items ?: listOf(item)).asSequence() }
                .mapNotNull { it.availableImage?.getLargestAvailableUrl() }
                .distinct()
                .take(MAX_IMAGES_PER_SECTION)
        for (url in urls) {
            try {
                // Reads and discards the body, and use closes the response.
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    response.body()?.bytes()
                }
            } catch (e: Exception) {
                log.info("offline sync: image %s failed: %s", url, e)
            }
        }
    }

    companion object {
        private val log = Log.getLog("sync")
        private const val UPDATE_TIMEOUT_SECONDS = 60L
        private const val MAX_IMAGES_PER_SECTION = 30
    }
}
