/*
 * Supplies an activity's lifecycle events as an Observable for subscription binding.
 */
package flipboard.toolbox.rx;

import com.trello.rxlifecycle.android.ActivityEvent;

import rx.Observable;

public interface LifecycleActivity {
	Observable<ActivityEvent> observeActivityLifecycle();
}
