/*
 * Implements Map with two parallel arrays instead of hash buckets. hashes holds each key's hash in
 * ascending order, and keyValueArray holds the key of entry i at slot 2i and its value at slot
 * 2i+1. Lookups binary-search the hashes and then scan the run of equal hashes with equals, so put
 * and remove cost a search plus a shift of both arrays' tails. Capacity grows by about half in put
 * and shrinks in removeAt when the arrays are under a third full. The key, value and entry views
 * are built once and read and change this same map.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.Set;

public final class ArrayMap implements Map {
    /**
     * Number of live entries; only the first size slots of hashes and 2*size slots of
     * keyValueArray hold entries, the rest is spare capacity.
     */
    public int size = 0;
    public ValuesView valuesView;
    public EntrySetView entrySetView;
    public KeySetView keySetView;
    /**
     * Kept in ascending order so binary search works; every insert keeps that order by placing the
     * new entry at the position indexOf reports.
     */
    public int[] hashes = CommonUtils.EMPTY_INTS;
    public Object[] keyValueArray = CommonUtils.EMPTY_OBJECTS;

    public ArrayMap() {
    }

    /**
     * Removes entry index, shifts later entries down by one and returns the removed value; an
     * index outside 0..size-1 goes to ErrorReporter instead, and null is returned if that call
     * returns.
     */
    public final Object removeAt(int index) {
        if (index >= 0) {
            int oldSize = this.size;
            if (index < oldSize) {
                Object[] oldKeyValues = this.keyValueArray;
                // Entry i's key lives at slot 2i and its value at slot 2i+1, so index 1 maps to
                // slots 2 and 3.
                int keyIndex = index << 1;
                Object value = oldKeyValues[keyIndex + 1];
                // Removing the only entry goes through clear, which also drops the backing arrays.
                if (oldSize <= 1) {
                    clear();
                    return value;
                }
                int newSize = oldSize - 1;
                int[] oldHashes = this.hashes;
                int length = oldHashes.length;
                int capacity = 8;
                // Shrink the backing arrays when they are mostly empty
                if (length > 8 && oldSize < oldHashes.length / 3) {
                    // The new capacity is 8 for small maps, otherwise one and a half times the old
                    // size: with 10 entries in arrays of 40, 10 < 40/3, so capacity becomes 15.
                    if (oldSize > 8) {
                        capacity = oldSize + (oldSize >> 1);
                    }
                    this.hashes = Arrays.copyOf(oldHashes, capacity);
                    this.keyValueArray = Arrays.copyOf(this.keyValueArray, capacity << 1);
                    // Size is read again after the allocations; a change means another thread
                    // altered the map in the meantime.
                    if (oldSize != this.size) {
                        throw new ConcurrentModificationException();
                    }
                    if (index > 0) {
                        // Entries before index keep the same positions in the new arrays.
                        System.arraycopy(oldHashes, 0, this.hashes, 0, index);
                        ArrayUtils.copyRange(oldKeyValues, this.keyValueArray, 0, 0, keyIndex);
                    }
                    if (index < newSize) {
                        int next = index + 1;
                        // Entries after index move one position left and close the gap; in
                        // keyValueArray that is two slots per entry.
                        System.arraycopy(oldHashes, next, this.hashes, index, oldSize - next);
                        ArrayUtils.copyRange(oldKeyValues, this.keyValueArray, keyIndex, next << 1, oldSize << 1);
                    }
                } else {
                    if (index < newSize) {
                        int next = index + 1;
                        // Without shrinking, the tail is shifted left in place; System.arraycopy
                        // copies overlapping ranges correctly.
                        System.arraycopy(oldHashes, next, oldHashes, index, oldSize - next);
                        Object[] keyValues = this.keyValueArray;
                        ArrayUtils.copyRange(keyValues, keyValues, keyIndex, next << 1, oldSize << 1);
                    }
                    Object[] keyValues = this.keyValueArray;
                    int lastIndex = newSize << 1;
                    // The freed last pair is nulled, so the array keeps no second reference to the
                    // entry that moved down.
                    keyValues[lastIndex] = null;
                    keyValues[lastIndex + 1] = null;
                }
                if (oldSize != this.size) {
                    throw new ConcurrentModificationException();
                }
                this.size = newSize;
                return value;
            }
        }
        ErrorReporter.indexOutOfBounds(index);
        return null;
    }

    /**
     * Returns the entry index of key, or the bitwise complement of the position where it would be
     * inserted; put recovers that position with ~result.
     */
    public final int indexOf(int hash, Object key) {
        int count = this.size;
        if (count == 0) {
            return -1;
        }
        int index = CommonUtils.binarySearch(this.hashes, count, hash);
        // A negative search result already encodes the insertion point for a hash that is not
        // present; a hit whose key matches ends the search at once.
        if (index < 0 || CommonUtils.equal(key, this.keyValueArray[index << 1])) {
            return index;
        }
        int end;
        // Several keys can share one hash, so the run of equal hashes is scanned forward and then
        // backward from the search hit.
        for (end = index + 1; end < count && this.hashes[end] == hash; end++) {
            if (CommonUtils.equal(key, this.keyValueArray[end << 1])) {
                return end;
            }
        }
        index--;
        while (index >= 0 && this.hashes[index] == hash) {
            if (CommonUtils.equal(key, this.keyValueArray[index << 1])) {
                return index;
            }
            index--;
        }
        // A missing key goes after its equal-hash run: for hashes [3,5,5,9] and an absent key with
        // hash 5, end stops at 3 and the result is ~3, which is -4.
        return ~end;
    }

    @Override
    public final void clear() {
        // Only a non-empty map swaps in the shared empty arrays, which releases all capacity; the
        // next put then starts again at capacity 4.
        int count = this.size;
        if (count > 0) {
            this.hashes = CommonUtils.EMPTY_INTS;
            this.keyValueArray = CommonUtils.EMPTY_OBJECTS;
            count = 0;
            this.size = 0;
        }
        if (count > 0) {
            throw new ConcurrentModificationException();
        }
    }

    @Override
    public final Set entrySet() {
        // The view is created on the first call and cached, so every call returns the same object,
        // backed by this map.
        if (this.entrySetView == null) {
            this.entrySetView = new EntrySetView(this);
        }
        return this.entrySetView;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // The other map's get or containsKey may throw on a null or wrongly typed key; those
        // exceptions make the result false.
        try {
            if (object instanceof ArrayMap) {
                int count = this.size;
                if (count != ((ArrayMap) object).size) {
                    return false;
                }
                ArrayMap other = (ArrayMap) object;
                for (int index = 0; index < count; index++) {
                    Object keyAt = keyAt(index);
                    Object valueAt = valueAt(index);
                    Object otherValue = other.get(keyAt);
                    // A null value matches only if the other map really contains the key, since
                    // get also returns null for an absent key.
                    if (valueAt == null) {
                        if (otherValue != null || !other.containsKey(keyAt)) {
                            return false;
                        }
                    } else if (!valueAt.equals(otherValue)) {
                        return false;
                    }
                }
                return true;
            }
            // Any other Map is compared the same way through its public methods, so equal contents
            // compare equal across Map implementations.
            if (object instanceof Map) {
                Map other = (Map) object;
                if (this.size != other.size()) {
                    return false;
                }
                int count = this.size;
                for (int index = 0; index < count; index++) {
                    Object keyAt = keyAt(index);
                    Object valueAt = valueAt(index);
                    Object otherValue = other.get(keyAt);
                    if (valueAt == null) {
                        if (otherValue != null || !other.containsKey(keyAt)) {
                            return false;
                        }
                    } else if (!valueAt.equals(otherValue)) {
                        return false;
                    }
                }
                return true;
            }
        } catch (NullPointerException | ClassCastException unused) {
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Sums, over all entries, the stored key hash XOR the value's hash, which is the Map entry
        // hash because a null key is stored with hash 0; key hash 5 and value hash 3 add 6.
        int[] hashArray = this.hashes;
        Object[] keyValues = this.keyValueArray;
        int count = this.size;
        int valueIndex = 1;
        int result = 0;
        for (int index = 0; index < count; index++) {
            Object value = keyValues[valueIndex];
            result += (value != null ? value.hashCode() : 0) ^ hashArray[index];
            valueIndex += 2;
        }
        return result;
    }

    /**
     * Same search as indexOf for the null key, which put stores under hash 0 and which is matched
     * by identity instead of equals.
     */
    public final int indexOfNullKey() {
        int count = this.size;
        if (count == 0) {
            return -1;
        }
        int index = CommonUtils.binarySearch(this.hashes, count, 0);
        if (index < 0 || this.keyValueArray[index << 1] == null) {
            return index;
        }
        int end;
        for (end = index + 1; end < count && this.hashes[end] == 0; end++) {
            if (this.keyValueArray[end << 1] == null) {
                return end;
            }
        }
        index--;
        while (index >= 0 && this.hashes[index] == 0) {
            if (this.keyValueArray[index << 1] == null) {
                return index;
            }
            index--;
        }
        return ~end;
    }

    @Override
    public final Object put(Object key, Object value) {
        int oldSize = this.size;
        // Null keys are allowed and stored with hash 0.
        int hash = key != null ? key.hashCode() : 0;
        int index = key != null ? indexOf(hash, key) : indexOfNullKey();
        if (index >= 0) {
            int valueIndex = (index << 1) + 1;
            Object[] keyValues = this.keyValueArray;
            Object oldValue = keyValues[valueIndex];
            keyValues[valueIndex] = value;
            return oldValue;
        }
        int insertIndex = ~index;
        int[] oldHashes = this.hashes;
        // Grows only when full: sizes below 4 get capacity 4, sizes 4 to 7 get 8, and from 8 up
        // capacity grows by half, so a full map of 8 moves to 12.
        if (oldSize >= oldHashes.length) {
            int capacity = 8;
            if (oldSize >= 8) {
                capacity = (oldSize >> 1) + oldSize;
            } else if (oldSize < 4) {
                capacity = 4;
            }
            this.hashes = Arrays.copyOf(oldHashes, capacity);
            this.keyValueArray = Arrays.copyOf(this.keyValueArray, capacity << 1);
            if (oldSize != this.size) {
                throw new ConcurrentModificationException();
            }
        }
        if (insertIndex < oldSize) {
            int[] newHashes = this.hashes;
            int next = insertIndex + 1;
            // Opens a gap at insertIndex by moving entries insertIndex..size-1 one position right
            // in both arrays.
            System.arraycopy(newHashes, insertIndex, newHashes, next, oldSize - insertIndex);
            Object[] keyValues = this.keyValueArray;
            ArrayUtils.copyRange(keyValues, keyValues, next << 1, insertIndex << 1, this.size << 1);
        }
        int currentSize = this.size;
        // The size check and the bounds check catch a concurrent change between the lookup and the
        // write; either failure throws instead of writing.
        if (oldSize == currentSize) {
            int[] newHashes = this.hashes;
            if (insertIndex < newHashes.length) {
                newHashes[insertIndex] = hash;
                Object[] keyValues = this.keyValueArray;
                int keyIndex = insertIndex << 1;
                keyValues[keyIndex] = key;
                keyValues[keyIndex + 1] = value;
                currentSize++;
                this.size = currentSize;
                return null;
            }
        }
        throw new ConcurrentModificationException();
    }

    @Override
    public final void putAll(Map map) {
        // Grows once to the combined size, so the loop of puts does not resize again and again;
        // keys already present leave that space unused.
        int size = map.size() + this.size;
        int expectedSize = this.size;
        int[] hashArray = this.hashes;
        if (hashArray.length < size) {
            this.hashes = Arrays.copyOf(hashArray, size);
            this.keyValueArray = Arrays.copyOf(this.keyValueArray, size * 2);
        }
        if (this.size != expectedSize) {
            throw new ConcurrentModificationException();
        }
        // Each entry goes through put, which keeps the hash order and overwrites the values of
        // existing keys.
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public final boolean remove(Object key, Object value) {
        // Removes the entry only when the key exists and its current value equals value, with null
        // matching null.
        int indexOfKey = indexOfKey(key);
        if (indexOfKey < 0 || !CommonUtils.equal(value, valueAt(indexOfKey))) {
            return false;
        }
        removeAt(indexOfKey);
        return true;
    }

    @Override
    public final boolean replace(Object key, Object oldValue, Object newValue) {
        // Uses the same check as remove(key, value), but puts newValue in place instead of
        // removing.
        int indexOfKey = indexOfKey(key);
        if (indexOfKey < 0 || !CommonUtils.equal(oldValue, valueAt(indexOfKey))) {
            return false;
        }
        setValueAt(indexOfKey, newValue);
        return true;
    }

    @Override
    public final Object getOrDefault(Object key, Object defaultValue) {
        int indexOfKey = indexOfKey(key);
        if (indexOfKey >= 0) {
            // A present key returns its stored value even when that value is null; defaultValue is
            // used only for absent keys.
            return this.keyValueArray[(indexOfKey << 1) + 1];
        }
        return defaultValue;
    }

    @Override
    public final Object putIfAbsent(Object key, Object value) {
        // A key mapped to null counts as absent and gets the new value, as Map.putIfAbsent
        // specifies.
        Object current = get(key);
        return current == null ? put(key, value) : current;
    }

    public final int indexOfKey(Object key) {
        return key == null ? indexOfNullKey() : indexOf(key.hashCode(), key);
    }

    /**
     * Scans the value slots linearly and returns the first matching entry; value slot 5 belongs to
     * entry 5 >> 1, which is 2.
     */
    public final int indexOfValue(Object value) {
        int end = this.size * 2;
        Object[] keyValues = this.keyValueArray;
        int index;
        if (value == null) {
            for (index = 1; index < end; index += 2) {
                if (keyValues[index] == null) {
                    return index >> 1;
                }
            }
        } else {
            for (index = 1; index < end; index += 2) {
                if (value.equals(keyValues[index])) {
                    return index >> 1;
                }
            }
        }
        return -1;
    }

    @Override
    public final boolean isEmpty() {
        return this.size <= 0;
    }

    /**
     * Bounds-checked like keyAt and valueAt: an index outside 0..size-1 goes to ErrorReporter, and
     * null is returned if that call returns.
     */
    public final Object setValueAt(int i, Object value) {
        if (i >= 0 && i < this.size) {
            int valueIndex = (i << 1) + 1;
            Object[] keyValues = this.keyValueArray;
            Object oldValue = keyValues[valueIndex];
            keyValues[valueIndex] = value;
            return oldValue;
        }
        ErrorReporter.indexOutOfBounds(i);
        return null;
    }

    @Override
    public final int size() {
        return this.size;
    }

    @Override
    public boolean containsKey(Object key) {
        return hasKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    /**
     * Stops at the first key that is not present; an empty collection yields true.
     */
    public final boolean hasAllKeys(Collection<?> collection) {
        for (Object key : collection) {
            if (!hasKey(key)) {
                return false;
            }
        }
        return true;
    }

    public final boolean hasKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public final Object keyAt(int i) {
        if (i >= 0 && i < this.size) {
            return this.keyValueArray[i << 1];
        }
        ErrorReporter.indexOutOfBounds(i);
        return null;
    }

    @Override
    public final Collection values() {
        // Cached on first use like the entry set view.
        if (this.valuesView == null) {
            this.valuesView = new ValuesView(this);
        }
        return this.valuesView;
    }

    public final Object valueAt(int i) {
        if (i >= 0 && i < this.size) {
            return this.keyValueArray[(i << 1) + 1];
        }
        ErrorReporter.indexOutOfBounds(i);
        return null;
    }

    @Override
    public Object get(Object key) {
        int indexOfKey = indexOfKey(key);
        if (indexOfKey >= 0) {
            return this.keyValueArray[(indexOfKey << 1) + 1];
        }
        return null;
    }

    @Override
    public final Object replace(Object key, Object value) {
        int indexOfKey = indexOfKey(key);
        if (indexOfKey >= 0) {
            return setValueAt(indexOfKey, value);
        }
        return null;
    }

    @Override
    public Object remove(Object key) {
        return removeKey(key);
    }

    public final Object removeKey(Object key) {
        int indexOfKey = indexOfKey(key);
        if (indexOfKey >= 0) {
            return removeAt(indexOfKey);
        }
        return null;
    }

    @Override
    public final Set keySet() {
        if (this.keySetView == null) {
            this.keySetView = new KeySetView(this);
        }
        return this.keySetView;
    }

    @Override
    public final String toString() {
        if (isEmpty()) {
            return "{}";
        }
        // Reserves about 28 characters per entry to limit buffer growth.
        StringBuilder stringBuilder = new StringBuilder(this.size * 28);
        stringBuilder.append('{');
        int count = this.size;
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                stringBuilder.append(", ");
            }
            Object keyAt = keyAt(i);
            // A map that contains itself as a key or value prints a placeholder instead of
            // recursing into its own toString.
            if (keyAt != this) {
                stringBuilder.append(keyAt);
            } else {
                stringBuilder.append("(this Map)");
            }
            stringBuilder.append('=');
            Object valueAt = valueAt(i);
            if (valueAt != this) {
                stringBuilder.append(valueAt);
            } else {
                stringBuilder.append("(this Map)");
            }
        }
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
