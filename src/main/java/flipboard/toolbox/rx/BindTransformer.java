package flipboard.toolbox.rx;

import android.view.View;

import com.trello.rxlifecycle.RxLifecycle;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.android.FragmentEvent;
import com.trello.rxlifecycle.android.RxLifecycleAndroid;

import rx.Observable;

/**
 * Static helpers that return RxLifecycle transformers, each ending a subscription at a set
 * lifecycle point of an activity, a fragment or a view.
 */
public class BindTransformer {

	public static <T> Observable.Transformer<T, T> bindUntilActivityDestroy(final LifecycleActivity lifecycleActivity) {
		// Only DESTROY ends the stream; earlier events such as PAUSE or STOP let items keep
		// flowing.
		return RxLifecycle.bindUntilEvent(lifecycleActivity.observeActivityLifecycle(), ActivityEvent.DESTROY);
	}

	public static <T> Observable.Transformer<T, T> bindUntilFragmentDestroy(final LifecycleFragment lifecycleFragment) {
		return RxLifecycle.bindUntilEvent(lifecycleFragment.observeFragmentLifecycle(), FragmentEvent.DESTROY);
	}

	public static <T> Observable.Transformer<T, T> bindUntilViewDetached(final View view) {
		// The stream ends when the view is detached from its window, not when it is hidden.
		return RxLifecycleAndroid.bindView(view);
	}

	/** Binds to the view: unsubscribes when it is detached from its window. */
	public static <T> Observable.Transformer<T, T> bindTo(final View view) {
		return bindUntilViewDetached(view);
	}

	/** Binds to the activity: unsubscribes when it is destroyed. */
	public static <T> Observable.Transformer<T, T> bind(final LifecycleActivity lifecycleActivity) {
		return bindUntilActivityDestroy(lifecycleActivity);
	}

	/** Binds to the activity: unsubscribes when it is destroyed. */
	public static <T> Observable.Transformer<T, T> bindTo(final LifecycleActivity lifecycleActivity) {
		return bindUntilActivityDestroy(lifecycleActivity);
	}
}
