/*
 * Presents the values of an ArrayMap as a Collection backed by that map. Reads, removals and clear
 * act on the map directly, while add and addAll throw UnsupportedOperationException. Lookups scan
 * the values linearly through indexOfValue, and iteration goes to MapIterator.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

public final class ValuesView implements Collection {
    public final ArrayMap map;

    public ValuesView(ArrayMap arrayMap) {
        this.map = arrayMap;
    }

    @Override
    public final boolean add(Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        this.map.clear();
    }

    @Override
    public final boolean contains(Object value) {
        return this.map.indexOfValue(value) >= 0;
    }

    @Override
    public final boolean containsAll(Collection collection) {
        for (Object element : collection) {
            if (!contains(element)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override
    public final Iterator iterator() {
        return new MapIterator(this.map, 1);
    }

    @Override
    public final boolean remove(Object value) {
        // Removes only the first entry whose value matches, even when other keys share that value.
        ArrayMap arrayMap = this.map;
        int indexOfValue = arrayMap.indexOfValue(value);
        if (indexOfValue < 0) {
            return false;
        }
        arrayMap.removeAt(indexOfValue);
        return true;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        ArrayMap arrayMap = this.map;
        int count = arrayMap.size;
        boolean changed = false;
        int index = 0;
        // After removeAt the next entry slides into the current index, so index steps back and
        // count shrinks to check it again; for values [a,b,a], removing a leaves [b].
        while (index < count) {
            if (collection.contains(arrayMap.valueAt(index))) {
                arrayMap.removeAt(index);
                index--;
                count--;
                changed = true;
            }
            index++;
        }
        return changed;
    }

    @Override
    public final boolean retainAll(Collection collection) {
        ArrayMap arrayMap = this.map;
        int count = arrayMap.size;
        boolean changed = false;
        int index = 0;
        while (index < count) {
            // Same walk as removeAll, with the test inverted.
            if (!collection.contains(arrayMap.valueAt(index))) {
                arrayMap.removeAt(index);
                index--;
                count--;
                changed = true;
            }
            index++;
        }
        return changed;
    }

    @Override
    public final int size() {
        return this.map.size;
    }

    @Override
    public final Object[] toArray() {
        ArrayMap arrayMap = this.map;
        int count = arrayMap.size;
        Object[] result = new Object[count];
        for (int index = 0; index < count; index++) {
            result[index] = arrayMap.valueAt(index);
        }
        return result;
    }

    @Override
    public final Object[] toArray(Object[] result) {
        ArrayMap arrayMap = this.map;
        int count = arrayMap.size;
        // A too-small array is replaced by a new one of the same component type.
        if (result.length < count) {
            result = (Object[]) Array.newInstance(result.getClass().getComponentType(), count);
        }
        for (int index = 0; index < count; index++) {
            result[index] = arrayMap.valueAt(index);
        }
        // A larger array gets null right after the last value, as Collection.toArray specifies.
        if (result.length > count) {
            result[count] = null;
        }
        return result;
    }
}
