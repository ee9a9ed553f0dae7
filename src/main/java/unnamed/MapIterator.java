package unnamed;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates an ArrayMap by index: kind 0 gives keys, 1 values, any other kind entries.
 * remove() takes out the last returned entry from the map itself.
 */
public final class MapIterator implements Iterator {
    public final ArrayMap map;
    public final int kind;
    public int index;

    public MapIterator(ArrayMap arrayMap, int kind) {
        this.map = arrayMap;
        this.kind = kind;
    }

    @Override
    public final boolean hasNext() {
        // Compared with the live size, so removals made through the map shorten the walk.
        return this.index < this.map.size;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int current = this.index++;
        if (this.kind == 0) {
            return this.map.keyAt(current);
        }
        if (this.kind == 1) {
            return this.map.valueAt(current);
        }
        // Entries are snapshots, so later changes to the map do not change them.
        return new AbstractMap.SimpleImmutableEntry(this.map.keyAt(current), this.map.valueAt(current));
    }

    @Override
    public final void remove() {
        // Steps the index back so that the entry moving into the removed slot is not skipped.
        this.map.removeAt(--this.index);
    }
}
