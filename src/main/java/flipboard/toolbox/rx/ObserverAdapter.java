package flipboard.toolbox.rx;

import rx.Observer;

/**
 * An rx {@link Observer} that does nothing: subclass it and override only the callbacks you need,
 * or pass it to subscribe() to run an Observable for its side effects.
 */
public class ObserverAdapter<T> implements Observer<T> {

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onNext(T t) {
    }
}
