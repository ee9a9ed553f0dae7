/*
 * Callback told when a node leaves the list; SafeIterator implements it.
 */
package unnamed;

public abstract class NodeListener {
    public abstract void onNodeRemoved(HandleEntry node);
}
