/*
 * Keeps HandleEntry objects in a HashMap keyed by arbitrary objects; lookup returns null for an
 * absent key.
 */
package unnamed;

import java.util.HashMap;

public final class HandleRegistry extends WeakIterableList {
    public final HashMap entries = new HashMap();

    public final HandleEntry lookup(Object key) {
        return (HandleEntry) this.entries.get(key);
    }
}
