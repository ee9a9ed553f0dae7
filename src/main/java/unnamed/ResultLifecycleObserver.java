/*
 * Ties one key's result callback in an ActivityResultRegistry to a host's lifecycle. On start it
 * registers the callback and delivers any result held for the key, first from the in-memory
 * pending map and then from the saved-state bundle. On stop it removes only the callback. On
 * destroy it releases the key's request code unless the key is among the launched keys. It then
 * drops any held results with a warning and detaches every observer grouped under the key.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.LinkedHashMap;

public final class ResultLifecycleObserver implements LifecycleEventObserver {
    public final ActivityResultRegistry registry;
    public final String key;
    public final ActivityResultListener callback;
    public final ResultContract contract;

    public ResultLifecycleObserver(ActivityResultRegistry activityResultRegistry, String key, ActivityResultListener resultCallback, ResultContract resultContract) {
        this.registry = activityResultRegistry;
        this.key = key;
        this.callback = resultCallback;
        this.contract = resultContract;
    }

    @Override
    public final void onStateChanged(ComponentHost componentHost, LifecycleEvent lifecycleEvent) {
        Object parcelableCompat;
        if (LifecycleEvent.ON_START == lifecycleEvent) {
            // Registering again on each start replaces the earlier entry for this key.
            this.registry.callbacks.put(this.key, new CallbackRegistration(this.callback, this.contract));
            LinkedHashMap pendingResults = this.registry.pendingResults;
            if (pendingResults.containsKey(this.key)) {
                Object pendingResult = pendingResults.get(this.key);
                // The result is removed before delivery, so a later start does not deliver it a
                // second time.
                pendingResults.remove(this.key);
                this.callback.onResult(pendingResult);
            }
            Bundle savedState = this.registry.savedState;
            // From API 34 a typed lookup is used; older releases read the value untyped and
            // discard anything that is not an ActivityResult.
            if (Build.VERSION.SDK_INT >= 34) {
                parcelableCompat = CompatUtils.getParcelableCompat(savedState, this.key);
            } else {
                parcelableCompat = savedState.getParcelable(this.key);
                if (!ActivityResult.class.isInstance(parcelableCompat)) {
                    parcelableCompat = null;
                }
            }
            ActivityResult activityResult = (ActivityResult) parcelableCompat;
            if (activityResult != null) {
                // The result is removed from the bundle first, so it is not restored and delivered
                // again.
                savedState.remove(this.key);
                this.callback.onResult(new ActivityResult(activityResult.data, activityResult.resultCode));
            }
            return;
        }
        if (LifecycleEvent.ON_STOP == lifecycleEvent) {
            // Only the callback is removed; the request-code mappings and any held results stay
            // until destroy.
            this.registry.callbacks.remove(this.key);
            return;
        }
        if (LifecycleEvent.ON_DESTROY == lifecycleEvent) {
            LinkedHashMap observerGroups = this.registry.observerGroups;
            Bundle savedState = this.registry.savedState;
            LinkedHashMap pendingResults = this.registry.pendingResults;
            // A key that is still in launchedKeys keeps its request-code mappings in both
            // directions.
            if (!this.registry.launchedKeys.contains(this.key)) {
                // keyToRequestCode and requestCodeToKey are kept in step: removing one side also
                // removes the other.
                Integer requestCode = (Integer) this.registry.keyToRequestCode.remove(this.key);
                if (requestCode != null) {
                    this.registry.requestCodeToKey.remove(requestCode);
                }
            }
            this.registry.callbacks.remove(this.key);
            // Results still held for the key can no longer reach a callback, so they are logged
            // and discarded.
            if (pendingResults.containsKey(this.key)) {
                Log.w("ActivityResultRegistry", "Dropping pending result for request " + this.key + ": " + pendingResults.get(this.key));
                pendingResults.remove(this.key);
            }
            if (savedState.containsKey(this.key)) {
                if (Build.VERSION.SDK_INT >= 34) {
                    parcelableCompat = CompatUtils.getParcelableCompat(savedState, this.key);
                } else {
                    parcelableCompat = savedState.getParcelable(this.key);
                    if (!ActivityResult.class.isInstance(parcelableCompat)) {
                        parcelableCompat = null;
                    }
                }
                Log.w("ActivityResultRegistry", "Dropping pending result for request " + this.key + ": " + parcelableCompat);
                savedState.remove(this.key);
            }
            // Each observer registered under the key is removed from the stored lifecycle, and
            // then the group itself is dropped.
            ObserverGroup observerGroup = (ObserverGroup) observerGroups.get(this.key);
            if (observerGroup != null) {
                for (Object observer : observerGroup.observers) {
                    observerGroup.lifecycle.removeObserver((LifecycleEventObserver) observer);
                }
                observerGroup.observers.clear();
                observerGroups.remove(this.key);
            }
        }
    }
}
