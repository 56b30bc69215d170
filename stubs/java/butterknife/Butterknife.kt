// Stand-in for the Kotlin property delegates that the app used beside ButterKnife (the "Kotterknife"
// style bindView/bindColor/bindDimen/... extensions, shipped in package butterknife; facade ButterknifeKt).
// No registry here serves them. Each delegate looks its view or resource up the first time it is read.
// Resource delegates are Lazy values, so they serve any owner (a presenter or ViewHolder may bind
// through a View, Context or Resources it holds) and can be read with `.value`.
package butterknife

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

// ---- views ----

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<Any?, V> = ViewBinding(id) { findViewById(it) }

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Any?, V> = ViewBinding(id) { findViewById(it) }

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<Any?, V> = ViewBinding(id) { itemView.findViewById(it) }

private class ViewBinding<out V : View>(private val id: Int, private val finder: (Int) -> View?) : ReadOnlyProperty<Any?, V> {
    private var view: View? = null

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        val found = view ?: finder(id) ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")
        view = found
        return found as V
    }
}

// ---- resources, read through a View ----

fun View.bindColor(id: Int): Lazy<Int> = lazy { ContextCompat.getColor(context, id) }

fun View.bindDimen(id: Int): Lazy<Int> = lazy { resources.getDimensionPixelSize(id) }

fun View.bindString(id: Int): Lazy<String> = lazy { resources.getString(id) }

fun View.bindInt(id: Int): Lazy<Int> = lazy { resources.getInteger(id) }

// ---- resources, read through a Context ----

fun Context.bindContextColor(id: Int): Lazy<Int> = lazy { ContextCompat.getColor(this, id) }

fun Context.bindContextDimen(id: Int): Lazy<Int> = lazy { resources.getDimensionPixelSize(id) }

fun Context.bindContextString(id: Int): Lazy<String> = lazy { getString(id) }

// ---- resources, read through Resources ----

fun Resources.bindDimen(id: Int): Lazy<Int> = lazy { getDimensionPixelSize(id) }
