package flipboard.toolbox.rx;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;
import rx.internal.operators.OperatorPublish;

public class DebouncedBuffer {

	/**
	 * Buffer events by debounce interval.
	 *
	 * @param timeout the timeout value for debouncing
	 * @param unit    the unit of time for the specified timeout
	 * @param <T>     the value type
	 * @return an Observable which publishes {@link List}s of items when debounced with time interval.
	 */
	public static <T> Observable<List<T>> debounceBuffer(final Observable<T> observable, final int timeout, final TimeUnit unit) {
		// Publishing shares one subscription to the source between the buffer and its debounce
		// boundary, so the source is not subscribed twice.
		return OperatorPublish.create(observable, new Func1<Observable<T>, Observable<List<T>>>() {
			@Override
			public Observable<List<T>> call(Observable<T> observableValue) {
				// Each list closes once the source has been quiet for the timeout, so a burst of
				// items arrives as a single list.
				return observableValue.buffer(observableValue.debounce(timeout, unit));
			}
		});
	}

	public static class Transformer<T> implements Observable.Transformer<T, List<T>> {
		/**
		 * the timeout value for debouncing
		 */
		private final int timeout = 1;
		/**
		 * the unit of time for the specified timeout
		 */
		private final TimeUnit unit;

		/**
		 * The timeout is fixed at 1, so only the unit varies: TimeUnit.SECONDS gives a one-second
		 * quiet window.
		 */
		public Transformer(TimeUnit unit) {
			this.unit = unit;
		}

		@Override
		public Observable<List<T>> call(Observable<T> tObservable) {
			return debounceBuffer(tObservable, timeout, unit);
		}
	}
}
