/*
 * Callback that Lifecycle invokes with the host and each event.
 */
package unnamed;

public interface LifecycleEventObserver {
    void onStateChanged(ComponentHost componentHost, LifecycleEvent lifecycleEvent);
}
