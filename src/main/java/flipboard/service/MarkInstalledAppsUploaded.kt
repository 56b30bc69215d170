/*
 * Rx callback that ignores its argument and stores true under a shared-preferences key.
 */
package flipboard.service

import rx.functions.Action1

internal object MarkInstalledAppsUploaded : Action1<Any?> {
    override fun call(o: Any?) {
        // apply() commits the edit in memory immediately but writes it to disk asynchronously.
        FlipboardManager.sharedPrefs.edit().putBoolean(FlipboardManager.appViewCountKey, true).apply()
    }
}
