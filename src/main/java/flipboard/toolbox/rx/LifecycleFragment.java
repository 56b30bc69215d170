/*
 * Supplies a fragment's lifecycle events as an Observable for subscription binding.
 */
package flipboard.toolbox.rx;

import com.trello.rxlifecycle.android.FragmentEvent;

import rx.Observable;

public interface LifecycleFragment {
    Observable<FragmentEvent> observeFragmentLifecycle();
}
