package flipboard.util

import rx.functions.Func1

internal object LoadCompleteLoaderIntoEventsClosure2 : Func1<Any, Any> {
    override fun call(url: Any?): Any {
        return Download.fetchBytesAndMediaTypeWith(url as String, Load.imageDownloadClient)
    }
}
