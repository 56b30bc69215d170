/*
 * Keeps up to six released objects and drops the oldest when a seventh is added.
 */
package flipboard.toolbox

class Reuse {
    private val capacity = 6
    val pool = ArrayList<Any>(capacity + 1)

    @Synchronized fun release(reusable: Any) {
        pool.add(reusable)
        if (pool.size > capacity) {
            pool.removeAt(0)
        }
    }
}
