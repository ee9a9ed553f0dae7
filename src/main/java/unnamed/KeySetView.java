/*
 * Key set over an ArrayMap: size reads the map's count, and MapIterator kind 0 yields keys,
 * removing through the map.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Live view of an ArrayMap's keys.
 */
public final class KeySetView extends AbstractSet {
    public final ArrayMap map;

    public KeySetView(ArrayMap arrayMap) {
        this.map = arrayMap;
    }

    @Override
    public final Iterator iterator() {
        return new MapIterator(this.map, 0);
    }

    @Override
    public final int size() {
        return this.map.size;
    }
}
