package flipboard.toolbox.rx

import rx.Observable
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

/**
 * Bus for broadcasting Rx message events.
 */
class RxBusOld<T : RxBusOld.Event<out M>, M : Enum<*>> {

    /**
     * Serialized so post may be called from several threads; only later posts reach a subscriber.
     */
    private val subject: SerializedSubject<T, T> = PublishSubject.create<T>().toSerialized()

    fun post(message: T) {
        subject.onNext(message)
    }

    fun events(): Observable<T> {
        return subject.onBackpressureBuffer()
    }

    /** All events posted from now on (same as [events]). */
    fun observe(): Observable<T> = events()

    /** All events posted from now on (same as [events]). */
    val observable: Observable<T>
        get() = events()

    /**
     * Passes only events whose message is among [messages]; with no messages given, nothing
     * passes.
     */
    fun eventsOfType(vararg messages: M): Observable<T> {
        return events().filter { event -> messages.contains(event.message) }
    }

    /**
     * Base type for posted events; [message] is what eventsOfType matches on.
     */
    abstract class Event<M : Enum<*>>(@JvmField val message: M)
}
