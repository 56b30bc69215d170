// Stand-in for io.sweers.barber:barber's WeakHashSet (no registry here serves Barber): a set that holds
// its members weakly, used by the generated $$Barbershop classes to remember which targets they styled.
package io.sweers.barber;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public class WeakHashSet extends AbstractSet<Object> {
    private final Set<Object> backing = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

    @Override
    public boolean add(Object o) {
        return backing.add(o);
    }

    @Override
    public boolean contains(Object o) {
        return backing.contains(o);
    }

    @Override
    public boolean remove(Object o) {
        return backing.remove(o);
    }

    @Override
    public Iterator<Object> iterator() {
        return backing.iterator();
    }

    @Override
    public int size() {
        return backing.size();
    }
}
