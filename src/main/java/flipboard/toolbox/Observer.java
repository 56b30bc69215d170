/*
 * Callback that Observable.notifyObservers calls with the subject, metadata and argument.
 */
package flipboard.toolbox;

public interface Observer<E, M, A> {
    void onEvent(E event, M eventType, A args);
}
