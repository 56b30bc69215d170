/*
 * Turns a section-shortening response into a pair of its result and permalink. When success is
 * false, it throws a RuntimeException with the server's error message instead.
 */
package flipboard.service

import android.util.Pair
import flipboard.model.flapresponse.ShortenSectionResponse
import rx.functions.Func1

object ShortenSectionResultMapper : Func1<ShortenSectionResponse, Pair<String, String>> {

    override fun call(shortenSectionResponse: ShortenSectionResponse): Pair<String, String> {
        if (!shortenSectionResponse.success) {
            throw RuntimeException(shortenSectionResponse.errormessage)
        }
        return Pair(shortenSectionResponse.result, shortenSectionResponse.permalink)
    }
}
