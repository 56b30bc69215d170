/*
 * Parses a response body holding a stream of section search responses. Each object is read in turn
 * from the byte stream and collected, and the full list is returned.
 */
package flipboard.service

import flipboard.json.JsonSerializationWrapper
import flipboard.json.toList
import flipboard.model.flapresponse.SectionSearchResponse
import okhttp3.ResponseBody
import rx.functions.Func1

object SectionSearchResponseParser : Func1<ResponseBody, List<SectionSearchResponse>> {

    override fun call(responseBody: ResponseBody): List<SectionSearchResponse> {
        return JsonSerializationWrapper.iterate(responseBody.byteStream(),
                SectionSearchResponse::class.java).toList()
    }
}
