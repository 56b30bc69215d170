package flipboard.toolbox;

/**
 * An implementation of the <a
 * href="http://en.wikipedia.org/wiki/Observer_pattern">Observer Pattern</a>
 * keeps track of a list of observers ({@link Observer} instances) and can
 * notify all of the observers in a list when some event occurs within the
 * object implementing the interface.
 * <p/>
 * The {@code Observable} class returns an {@code <E>} type so that objects
 * that wrap themselves around an existing data structure can expose
 * themselves as the wrapper or data model as an argument during
 * {@link #notifyObservers(Object, Object)} operations.
 *
 * @param <E> the type of the subject that will be passed during notification
 *            events
 * @param <M> the type of the metadata that will be passed during notification
 *            events
 * @param <A> the type of the argument that will be passed during notification
 *            events
 */
@Deprecated
public class Observable<E, M, A> {
    /**
     * Shared by every instance with no observers; a zero-length array cannot be changed.
     */
    static final Object[] EMPTY_OBSERVERS = new Object[0];

    /**
     * Copy-on-write: the array is replaced, never changed in place, so a notification pass can
     * read it without a lock.
     */
    protected Object[] observers;

    {
        observers = EMPTY_OBSERVERS;
    }

    /**
     * Returns the number of registered observers.
     *
     * @return the number of registered observers
     */
    public final int size() {
        return observers.length;
    }

    /**
     * Gets the object which will be identifed as the subject for notification
     * events.
     *
     * @return the subject for notification events
     */
    @SuppressWarnings("unchecked")
    public E getSubject() {
        // The unchecked cast holds only when this object is an E; Proxy overrides it.
        return (E) this;
    }

    /**
     * Adds the specified {@code Observer} to the list of observers. If the
     * observer is already registered, it will be notified an additional time.
     *
     * @param observer an observer to be added
     */
    @Deprecated
    public final synchronized void addObserver(Observer<E, M, A> observer) {
        if (observer == null) {
            throw new NullPointerException("null observer");
        }

        // A fresh array one longer keeps any array already handed to notifyObservers unchanged.
        Object[] newObservers = new Object[observers.length + 1];
        System.arraycopy(observers, 0, newObservers, 0, observers.length);
        newObservers[observers.length] = observer;
        observers = newObservers;
    }

    /**
     * Removes the specified observer from the list of observers. This will
     * iterate through all registered observers and remove any duplicates as
     * well. It is safe to unregister an observer that is not contained in the
     * list.
     *
     * @param observer an observer to be removed
     */
    @Deprecated
    public final synchronized void removeObserver(Observer<E, M, A> observer) {
        if (observer == null) {
            throw new NullPointerException("null observer");
        }
        // Walking backwards lets each removal shift only entries already checked, so every
        // duplicate goes.
        for (int i = observers.length; --i >= 0; ) {
            if (observers[i] == observer) {
                if (observers.length == 1) {
                    // Removing the last observer goes back to the shared empty array.
                    observers = EMPTY_OBSERVERS;
                    continue;
                }
                Object[] newObservers = new Object[observers.length - 1];
                System.arraycopy(observers, 0, newObservers, 0, i);
                if (i + 1 < observers.length) {
                    System.arraycopy(observers, i + 1, newObservers, i, observers.length - (i + 1));
                }
                observers = newObservers;
            }
        }
    }

    /**
     * Unregisters all previously registered observers of this instance.
     */
    @Deprecated
    public final void clearObservers() {
        // Not synchronized; it only swaps in the empty array reference.
        observers = EMPTY_OBSERVERS;
    }

    /**
     * Notifies all observers of an event specified by the {@code metadata}
     * parameter.
     *
     * @param metadata argument to be passed to the each observer
     * @param argument argument to be passed to the each observer
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    public final void notifyObservers(M metadata, A argument) {
        // A local copy of the array keeps observers added or removed during this pass out of it.
        Object[] observersToNotify = observers;
        for (int i = 0, sz = observersToNotify.length; i < sz; i++) {
            Observer<E, M, A> observer = (Observer<E, M, A>) observersToNotify[i];
            if (observer != null) {
                observer.onEvent(getSubject(), metadata, argument);
            }
        }
    }

    /**
     * Notifies with a given subject instead of the Observable itself.
     */
    public static class Proxy<E, M, A> extends Observable<E, M, A> {
        final E subject;

        public Proxy(E subject) {
            this.subject = subject;
        }

        @Override
        public final E getSubject() {
            return subject;
        }
    }
}
