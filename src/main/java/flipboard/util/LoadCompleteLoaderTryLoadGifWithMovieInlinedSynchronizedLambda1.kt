/*
 * Decodes a downloaded response body into an animated MovieDrawable, reporting download progress
 * along the way. The body's source is wrapped so each read adds to a byte count and posts a
 * progress fraction to the main thread. A decoded movie with positive duration is stored weakly in
 * Load.movieCache under its URL and returned. Anything else throws.
 */
package flipboard.util

import android.graphics.Movie

import flipboard.app.R
import flipboard.gui.MovieDrawable
import flipboard.service.FlipboardManager
import flipboard.toolbox.JavaUtil

import java.lang.ref.WeakReference

import okhttp3.ResponseBody

import okio.Buffer
import okio.ForwardingSource
import okio.Okio

import rx.functions.Func1

internal class LoadCompleteLoaderTryLoadGifWithMovieInlinedSynchronizedLambda1(private val url: String, private val progressUpdater: Load.ProgressUpdater?) : Func1<ResponseBody,MovieDrawable> {
    override fun call(body: ResponseBody): MovieDrawable {
        return decodeMovie(body)
    }

    private fun decodeMovie(body: ResponseBody): MovieDrawable {
        // Movie.decodeStream pulls through this forwarding source, so progress is reported during
        // decoding and not only after it.
        val movie = Movie.decodeStream(Okio.buffer(object : ForwardingSource(body.source()) {

            private var bytesRead: Long = 0
            override fun read(sink: Buffer, byteCount: Long): Long {
                val r = super.read(sink, byteCount)
                // A read of -1 marks end of stream and adds nothing to the count.
                bytesRead += if (r != -1L) r else 0
                if (progressUpdater != null) {
                    // Example: 50000 of 200000 bytes read gives 0.25.
                    val progress = bytesRead.toFloat() / body.contentLength()
                    if (progressUpdater.mediaView != null) {
                        // If the view's tag no longer points at this updater, the view has moved
                        // on. Both references are cleared, so later reads stop posting progress.
                        if (progressUpdater.imageView?.getTag(R.id.progress_updater) === progressUpdater) {
                            progressUpdater.progress = progress
                            FlipboardManager.instance.runOnMainThread(progressUpdater)
                        } else {
                            progressUpdater.mediaView = null
                            progressUpdater.imageView = null
                        }
                    }
                }
                return r
            }
        }).inputStream())
        // The stream is fully consumed by now, so the body is closed before the result is checked.
        JavaUtil.closeQuietly(body)
        // A zero duration rejects still or undecodable images, which then throw.
        if (movie != null && movie.duration() > 0) {
            synchronized(Load.movieCache) {
                Load.log.debug("Saving Movie to weak cache for url: %s", url)
                // The weak reference lets the movie be collected once no drawable uses it.
                Load.movieCache[url] = WeakReference(movie)
            }
            return MovieDrawable(movie)
        } else {
            throw RuntimeException("Invalid movie")
        }
    }
}
