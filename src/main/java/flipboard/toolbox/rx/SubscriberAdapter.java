package flipboard.toolbox.rx;

import rx.Subscriber;

/**
 * An rx {@link Subscriber} that does nothing: subclass it and override only the callbacks you need,
 * or pass it to subscribe() to run an Observable for its side effects.
 */
public class SubscriberAdapter<T> extends Subscriber<T> {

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
