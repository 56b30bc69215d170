/*
 * Unsubscribe action that drops a URL's cached observable from Load.observableCache, under the
 * Load.movieCache lock.
 */
package flipboard.util

import rx.functions.Action0

internal class LoadCompleteLoaderTryLoadGifWithMovieInlinedSynchronizedLambda2(private val url: String, private val updater: Load.ProgressUpdater?) : Action0 {
    override fun call() {
        synchronized(Load.movieCache) {
            Load.observableCache.remove(url)
            Load.log.debug("Unsubscribed, removing observable, for url: %s, %d left", url, Load.observableCache.size)
        }
    }
}
