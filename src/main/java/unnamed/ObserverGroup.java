/*
 * Binds a Lifecycle to the observers added for one key, so that all of them can be removed
 * together on destroy.
 */
package unnamed;

import java.util.ArrayList;

public final class ObserverGroup {
    public final Lifecycle lifecycle;
    public final ArrayList observers;

    public ObserverGroup(Lifecycle lifecycle) {
        lifecycle.getClass();
        this.lifecycle = lifecycle;
        this.observers = new ArrayList();
    }
}
