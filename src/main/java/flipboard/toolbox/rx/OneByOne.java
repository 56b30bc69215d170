/*
 * Turns each List into an Observable emitting its elements in list order, usable with flatMap.
 */
package flipboard.toolbox.rx;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class OneByOne<T> implements Func1<List<T>, Observable<T>> {
	@Override
	public Observable<T> call(List<T> ts) {
		return Observable.from(ts);
	}
}
