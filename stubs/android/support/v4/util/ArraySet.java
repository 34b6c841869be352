// Small working replacement for the Android support library class of this name (not served by any registry):
// only the members the app calls.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

/** A set kept in a small list (insertion order). */
public class ArraySet<E> extends AbstractSet<E> {
    /**
     * Unlike the library, this iterates in insertion order.
     */
    private final ArrayList<E> items = new ArrayList<>();

    @Override
    public boolean add(E e) {
        return !items.contains(e) && items.add(e);
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
