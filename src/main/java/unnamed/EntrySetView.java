/*
 * Entry set over an ArrayMap: size reads the map's count, and MapIterator kind 2 yields immutable
 * pairs whose remove deletes from the map.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Live view of an ArrayMap's entries.
 */
public final class EntrySetView extends AbstractSet {
    public final ArrayMap map;

    public EntrySetView(ArrayMap arrayMap) {
        this.map = arrayMap;
    }

    @Override
    public final Iterator iterator() {
        return new MapIterator(this.map, 2);
    }

    @Override
    public final int size() {
        return this.map.size;
    }
}
