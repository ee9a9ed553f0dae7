/*
 * Linked list of HandleEntry nodes between first and last, with equality, hashing and printing
 * built on iteration. Each call to iterator registers its cursor in a WeakHashMap, so the list
 * tracks live cursors without keeping them alive once callers drop them. equals, hashCode and
 * toString treat the elements as Map.Entry values.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class WeakIterableList implements Iterable {
    public final WeakHashMap iterators = new WeakHashMap();
    public HandleEntry first;
    public int size = 0;
    public HandleEntry last;

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof WeakIterableList)) {
            return false;
        }
        WeakIterableList other = (WeakIterableList) obj;
        // Lists whose size fields differ are unequal without any walk.
        if (this.size != other.size) {
            return false;
        }
        Iterator cursor = iterator();
        Iterator otherIterator = other.iterator();
        while (true) {
            if (cursor.hasNext() && otherIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) cursor.next();
                Object otherEntry = otherIterator.next();
                // Elements compare pairwise in order; a null on only one side, or unequal entries,
                // ends the check with false.
                if ((entry == null && otherEntry != null) || (entry != null && !entry.equals(otherEntry))) {
                    return false;
                }
            } else {
                // After the loop, the lists are equal only if both cursors run out together.
                return !cursor.hasNext() && !otherIterator.hasNext();
            }
        }
    }

    @Override
    public final int hashCode() {
        Iterator cursor = iterator();
        int hash = 0;
        while (true) {
            if (!cursor.hasNext()) {
                return hash;
            }
            // The hash is the sum of the entry hashes, so equal lists hash equally and an empty
            // list hashes to 0.
            hash += ((Map.Entry) cursor.next()).hashCode();
        }
    }

    @Override
    public final Iterator iterator() {
        IterationCursor cursor = new IterationCursor(this.first, this.last, 0);
        // The map works as a weak set of cursors, and the value carries no meaning.
        this.iterators.put(cursor, Boolean.FALSE);
        return cursor;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("[");
        Iterator cursor = iterator();
        while (true) {
            if (!cursor.hasNext()) {
                return sb.append("]").toString();
            }
            sb.append(((Map.Entry) cursor.next()).toString());
            // A separator is added only when more entries follow, which gives text like "[a, b]".
            if (cursor.hasNext()) {
                sb.append(", ");
            }
        }
    }
}
