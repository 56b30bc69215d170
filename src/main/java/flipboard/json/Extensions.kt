/*
 * Collects the remaining JsonIterator items into a list, then closes the iterator.
 */
package flipboard.json

inline fun <T> JsonIterator<T>.toList() = asSequence().toList().also {
    close()
}
