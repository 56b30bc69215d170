/*
 * Uploads the ids of the user's topic sections together with the list of installed apps, tied to
 * an anonymous id. It collects the topic remote ids first and stops early when there are none or
 * when no installed apps are found. The random id is created once, stored in shared preferences
 * and reused afterwards, so every upload from this install carries the same id.
 */
package flipboard.service

import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.subscribeOnIo
import java.util.LinkedList
import java.util.UUID

internal class AnonymousInstalledAppsUploadRunnable(private val force: Boolean) : Runnable {
    override fun run() {
        val topicIds = LinkedList<String>()
        val sections = FlipboardManager.user.sections
        for (i in 0 until sections.size) {
            val section = sections[i]
            if (section.isTopic) {
                topicIds.add(section.tocSection.remoteid)
            }
        }
        if (topicIds.isEmpty()) {
            return
        }

        val appIds = AndroidUtil.getInstalledApps(FlipboardManager.appContext)
        if (appIds.isEmpty()) {
            return
        }
        var randomId: String? = FlipboardManager.sharedPrefs.getString(FlipboardManager.anonymousAppsRandomKey, null)
        if (randomId == null) {
            randomId = UUID.randomUUID().toString()
            FlipboardManager.sharedPrefs.edit().putString(FlipboardManager.anonymousAppsRandomKey, randomId).apply()
        }

        // The call runs on the IO scheduler; MarkInstalledAppsUploaded runs for each answer, and
        // force is passed through unchanged.
        FlapClient.anonymousClient.uploadTopicsWithInstalledApps(randomId, appIds, topicIds, force).subscribeOnIo()
                .doOnNext(MarkInstalledAppsUploaded).subscribe(ObserverAdapter())
    }
}
