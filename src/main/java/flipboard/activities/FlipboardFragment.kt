/*
 * A base Fragment that republishes each lifecycle callback through a BehaviorSubject, so
 * subscribers get the latest event on subscribe and then every later one. Setup events (ATTACH,
 * CREATE, CREATE_VIEW, START) are emitted after the super call, and teardown events (STOP,
 * DESTROY_VIEW, DESTROY, DETACH) before it. The fragment also tags every activity it launches with
 * a marker extra and, when it has an options menu, routes toolbar item clicks to
 * onOptionsItemSelected.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.View
import com.trello.rxlifecycle.android.FragmentEvent
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.toolbox.rx.LifecycleFragment
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import rx.Observable
import rx.subjects.BehaviorSubject

/**
 * Base fragment that publishes its lifecycle events.
 */
open class FlipboardFragment : Fragment(), LifecycleFragment {
    // Set while the fragment is detached from its activity.
    private var detached = false

    /**
     * The event publisher for Fragment Lifecycle Events
     */
    private val lifecycleSubject: BehaviorSubject<FragmentEvent> = BehaviorSubject.create()

    /**
     * asObservable hides the subject, so callers can listen but cannot push events of their own.
     */
    final override fun observeFragmentLifecycle(): Observable<FragmentEvent> = lifecycleSubject.asObservable()

    /**
     * Marks the launch Intent as started from within the app.
     */
    final override fun startActivity(intent: Intent) {
        // The extra is only added when absent, so a value the caller already put on the intent,
        // even false, is kept.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }

    /**
     * Same marking as startActivity, for launches that expect a result.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivityForResult(intent, requestCode)
    }

    final override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE)
    }

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)

        // Only fragments that declared an options menu get click forwarding. A toolbar with id
        // toolbar inside the fragment's own view wins over the host activity's toolbar, and the
        // flipboardActivity cast throws if the host is not a FlipboardActivity.
        if (hasOptionsMenu()) {
            // Get toolbar associated with this fragment or the activity you're hosted from.
            (view.findViewById(R.id.toolbar) as FLToolbar? ?: flipboardActivity.toolbar)?.apply {
                // Forward the toolbar's menu item clicks to this fragment.
                addMenuItemClickListener(Toolbar.OnMenuItemClickListener { item ->
                    this@FlipboardFragment.onOptionsItemSelected(item)
                })
            }
        }
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)
    }

    /**
     * STOP goes out before super.onStop, so subscribers that unbind on STOP run while the fragment
     * is still started.
     */
    final override fun onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
        FlipboardApplication.watchForLeaks(this);
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Cleared on every attach, so a fragment reattached after onDetach reports attached again.
        detached = false
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    override fun onDetach() {
        detached = true
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        return super.onDetach()
    }

    // Helper to return the activity as a FlipboardActivity, making sure the activity is still attached.
    val flipboardActivity: FlipboardActivity
        get() = activity as FlipboardActivity

    /**
     * Fragment argument helpers
     */
    class ArgumentBoolean(private val key: String? = null) : ReadOnlyProperty<Fragment, Boolean> {
        /**
         * The bundle key defaults to the property name, so `val shown by ArgumentBoolean()` reads
         * arguments key "shown". Bundle.getBoolean yields false when the key is missing.
         */
        override fun getValue(thisRef: Fragment, property: KProperty<*>)
                = thisRef.arguments.getBoolean(key ?: property.name)
    }

    class ArgumentString(private val key: String? = null) : ReadOnlyProperty<Fragment, String> {
        /**
         * Unlike ArgumentBoolean, a missing key is an error here: getString returns null and the
         * !! throws.
         */
        override fun getValue(thisRef: Fragment, property: KProperty<*>): String
                = thisRef.arguments.getString(key ?: property.name)!!
    }

}
