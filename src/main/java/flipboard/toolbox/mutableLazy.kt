/*
 * A property delegate that runs its initializer on the first read unless a value was already set;
 * later sets replace the value.
 */
package flipboard.toolbox

import kotlin.reflect.KProperty

/**
 * A Kotlin delegate to provide a mutable lazy property.
 */
open class mutableLazy<T : Any>(private val initializer: () -> T) {
    private var initialized = false
    lateinit var value: T

    @Synchronized operator fun getValue(thisRef: Any, property: KProperty<*>): T {
        // The first value goes through setValue, so an override of setValue also receives it.
        if (!initialized) {
            setValue(thisRef, property, initializer())
        }
        return value
    }

    @Synchronized open operator fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
}
