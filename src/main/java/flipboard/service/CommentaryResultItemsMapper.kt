/*
 * Turns a commentary result into an Observable that emits its items one at a time, for use in a
 * flat map.
 */
package flipboard.service

import flipboard.model.CommentaryResult
import rx.Observable
import rx.functions.Func1

object CommentaryResultItemsMapper : Func1<CommentaryResult, Observable<*>> {

    override fun call(commentaryResult: CommentaryResult): Observable<*> {
        return Observable.from(commentaryResult.items)
    }
}
