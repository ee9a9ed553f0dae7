package unnamed;

import java.util.ArrayList;

/**
 * The host's lifecycle events in order. An observer added late is first given every event that
 * already passed, so it ends in the same state as the others.
 */
public final class Lifecycle {
    public final ComponentHost host;
    public final ArrayList observers = new ArrayList();
    public final ArrayList passedEvents = new ArrayList();

    public Lifecycle(ComponentHost host) {
        this.host = host;
    }

    public final void addObserver(LifecycleEventObserver observer) {
        this.observers.add(observer);
        // Replays over a copy, so a dispatch triggered during the replay does not disturb this
        // loop.
        for (Object event : new ArrayList(this.passedEvents)) {
            observer.onStateChanged(this.host, (LifecycleEvent) event);
        }
    }

    public final void removeObserver(LifecycleEventObserver observer) {
        // An observer removed during a dispatch still gets the current event, because that loop
        // runs over a copy.
        this.observers.remove(observer);
    }

    /**
     * Observers are walked over a copy, so one may remove itself or another while it is called.
     */
    public final void dispatch(LifecycleEvent event) {
        // Recorded first, so an observer added during this dispatch gets the event by replay. The
        // loop's copy leaves it out, so it gets the event only once.
        this.passedEvents.add(event);
        for (Object observer : new ArrayList(this.observers)) {
            ((LifecycleEventObserver) observer).onStateChanged(this.host, event);
        }
    }
}
