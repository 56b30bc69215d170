/*
 * Read-only List over an array with indexed access; the modifying methods it inherits from
 * AbstractList throw UnsupportedOperationException.
 */
package flipboard.toolbox;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * An immutable list that fails any changes at runtime with UnsupportedOperationException.
 */
public final class ImmutableList<T> extends AbstractList<T> implements RandomAccess {

    /**
     * The caller's array is kept without copying, so later writes to that array show through the
     * list.
     */
    private final T[] items;

    public ImmutableList(T[] items) {
        this.items = items;
    }

    @Override
    public final T get(int index) {
        return items[index];
    }

    @Override
    public final int size() {
        return items.length;
    }

    @Override
    public final boolean contains(Object element) {
        boolean contains = false;
        for (T t : items) {
            if (t.equals(element)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

}
