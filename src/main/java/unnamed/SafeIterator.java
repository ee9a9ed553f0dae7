/*
 * Iterates the HandleEntry chain of a WeakIterableList and keeps working when the node it stands
 * on is removed. Before the first next it reads list.first live; after that it follows next links
 * from current. When told that current was removed, it steps back to the previous node, so the
 * next call yields that node's successor.
 */
package unnamed;

import java.util.Iterator;

public final class SafeIterator extends NodeListener implements Iterator {
    public HandleEntry current;
    public final WeakIterableList list;
    public boolean fresh;

    public SafeIterator(WeakIterableList list) {
        this.list = list;
        fresh = true;
    }

    @Override
    public final void onNodeRemoved(HandleEntry removed) {
        HandleEntry current = this.current;
        if (removed == current) {
            HandleEntry previous = current.previous;
            this.current = previous;
            // With no previous node it returns to the fresh state, so the next call starts again
            // from whatever is first in the list.
            this.fresh = previous == null;
        }
    }

    @Override
    public final boolean hasNext() {
        if (this.fresh) {
            return this.list.first != null;
        }
        HandleEntry current = this.current;
        return current != null && current.next != null;
    }

    @Override
    public final Object next() {
        if (this.fresh) {
            this.fresh = false;
            HandleEntry first = this.list.first;
            this.current = first;
            return first;
        }
        HandleEntry current = this.current;
        HandleEntry following = current != null ? current.next : null;
        this.current = following;
        return following;
    }
}
