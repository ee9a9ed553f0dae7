package unnamed;

import java.util.Iterator;

/**
 * Walks HandleEntry nodes: kind 0 from first to last, any other kind from last to first.
 */
public final class IterationCursor implements Iterator {
    public final HandleEntry end;
    public final int kind;
    public HandleEntry following;

    public IterationCursor(HandleEntry first, HandleEntry last, int kind) {
        this.kind = kind;
        // With a null start node, hasNext is false from the outset.
        this.end = kind == 0 ? last : first;
        this.following = kind == 0 ? first : last;
    }

    @Override
    public final boolean hasNext() {
        return this.following != null;
    }

    @Override
    public final Object next() {
        HandleEntry current = this.following;
        // The walk stops at end by identity, so a one-node cursor returns that node once.
        this.following = current == this.end ? null : (this.kind == 0 ? current.next : current.previous);
        return current;
    }
}
