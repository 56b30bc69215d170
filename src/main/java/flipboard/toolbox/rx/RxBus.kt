package flipboard.toolbox.rx

import rx.Observable
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

/**
 * Similar to RxBusOld, but much simpler since it broadcasts all messages as a single type of message.
 */
class RxBus<T> {

    /**
     * Serialized so post may be called from several threads; subscribers see only values posted
     * after they subscribe.
     */
    private val subject: SerializedSubject<T, T> = PublishSubject.create<T>().toSerialized()

    fun post(value: T) {
        subject.onNext(value)
    }

    fun observe(): Observable<T> {
        // Buffers values for slow subscribers instead of failing with a backpressure error.
        return subject.onBackpressureBuffer()
    }
}
