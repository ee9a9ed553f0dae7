/*
 * An immutable key-value pair that is also a doubly linked node, which IterationCursor walks
 * through next or previous. Only the links can change; setValue always throws.
 */
package unnamed;

import java.util.Map;
import java.util.Objects;

/**
 * A node of WeakIterableList: its key and value, and links to the nodes on either side.
 */
public final class HandleEntry implements Map.Entry {
    public final Object key;
    public final Object value;
    public HandleEntry next;
    public HandleEntry previous;

    public HandleEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final Object getKey() {
        return this.key;
    }

    @Override
    public final Object getValue() {
        return this.value;
    }

    @Override
    public final Object setValue(Object value) {
        throw new UnsupportedOperationException("An entry modification is not supported");
    }

    @Override
    public final boolean equals(Object other) {
        // Equality accepts only another HandleEntry, so a different Map.Entry type with the same
        // key and value is not equal here.
        if (!(other instanceof HandleEntry)) {
            return false;
        }
        HandleEntry entry = (HandleEntry) other;
        // Objects.equals lets nulls match, so (null, 1) equals (null, 1).
        return Objects.equals(this.key, entry.key) && Objects.equals(this.value, entry.value);
    }

    @Override
    public final int hashCode() {
        // Example: key "a" (hash 97) and value 1 (hash 1) give 97 ^ 1 = 96.
        return Objects.hashCode(this.key) ^ Objects.hashCode(this.value);
    }

    @Override
    public final String toString() {
        return this.key + "=" + this.value;
    }
}
