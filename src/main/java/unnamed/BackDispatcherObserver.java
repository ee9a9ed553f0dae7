/*
 * A lifecycle observer holding the back dispatcher and the activity whose window supplies the
 * platform dispatcher, through CompatUtils. If it is added to a Lifecycle after ON_CREATE has
 * passed, the replay of past events still runs that step.
 */
package unnamed;

import android.os.Build;

import androidx.activity.OnBackPressedDispatcher;

/**
 * From API 33 the dispatcher also registers with the window's OnBackInvokedDispatcher once the
 * activity is created.
 */
public final class BackDispatcherObserver implements LifecycleEventObserver {
    public final OnBackPressedDispatcher dispatcher;
    public final ComponentHost activity;

    public BackDispatcherObserver(OnBackPressedDispatcher dispatcher, ComponentHost componentHost) {
        this.dispatcher = dispatcher;
        this.activity = componentHost;
    }

    @Override
    public final void onStateChanged(ComponentHost componentHost, LifecycleEvent lifecycleEvent) {
        // Other events, and API levels below 33, leave the dispatcher as it is.
        if (lifecycleEvent == LifecycleEvent.ON_CREATE && Build.VERSION.SDK_INT >= 33) {
            this.dispatcher.setOnBackInvokedDispatcher(CompatUtils.getBackDispatcher(this.activity));
        }
    }
}
