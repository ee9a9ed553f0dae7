package unnamed;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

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
            this.registry.callbacks.put(this.key, new CallbackRegistration(this.callback, this.contract));
            LinkedHashMap pendingResults = this.registry.pendingResults;
            String pendingKey = this.key;
            if (pendingResults.containsKey(pendingKey)) {
                Object pendingResult = pendingResults.get(pendingKey);
                // The result is removed before delivery so a later ON_START cannot deliver it
                // again.
                pendingResults.remove(pendingKey);
                this.callback.onResult(pendingResult);
            }
            Bundle savedState = this.registry.savedState;
            String savedKey = this.key;
            // API 34+ uses the typed read. Older versions read untyped and treat any other type as
            // absent.
            if (Build.VERSION.SDK_INT >= 34) {
                parcelableCompat = CompatUtils.getParcelableCompat(savedState, savedKey);
            } else {
                parcelableCompat = savedState.getParcelable(savedKey);
                if (!ActivityResult.class.isInstance(parcelableCompat)) {
                    parcelableCompat = null;
                }
            }
            ActivityResult activityResult = (ActivityResult) parcelableCompat;
            if (activityResult != null) {
                savedState.remove(savedKey);
                // The saved result is removed from the bundle before delivery, and the callback
                // receives a new ActivityResult built from its data and code.
                this.callback.onResult(new ActivityResult(activityResult.data, activityResult.resultCode));
                return;
            }
            return;
        }
        if (LifecycleEvent.ON_STOP == lifecycleEvent) {
            this.registry.callbacks.remove(this.key);
            return;
        }
        if (LifecycleEvent.ON_DESTROY == lifecycleEvent) {
            LinkedHashMap observerGroups = this.registry.observerGroups;
            String requestKey = this.key;
            Bundle savedState = this.registry.savedState;
            LinkedHashMap pendingResults = this.registry.pendingResults;
            // The request code mapping is freed only when the key is no longer registered.
            if (!this.registry.launchedKeys.contains(requestKey)) {
                Integer requestCode = (Integer) this.registry.keyToRequestCode.remove(requestKey);
                if (requestCode != null) {
                    this.registry.requestCodeToKey.remove(requestCode);
                }
            }
            this.registry.callbacks.remove(requestKey);
            // Undelivered results are logged and discarded, because no callback will ever receive
            // them.
            if (pendingResults.containsKey(requestKey)) {
                Log.w("ActivityResultRegistry", "Dropping pending result for request " + requestKey + ": " + pendingResults.get(requestKey));
                pendingResults.remove(requestKey);
            }
            if (savedState.containsKey(requestKey)) {
                if (Build.VERSION.SDK_INT >= 34) {
                    parcelableCompat = CompatUtils.getParcelableCompat(savedState, requestKey);
                } else {
                    parcelableCompat = savedState.getParcelable(requestKey);
                    if (!ActivityResult.class.isInstance(parcelableCompat)) {
                        parcelableCompat = null;
                    }
                }
                Log.w("ActivityResultRegistry", "Dropping pending result for request " + requestKey + ": " + ((ActivityResult) parcelableCompat));
                savedState.remove(requestKey);
            }
            // Every observer of the group is detached from its lifecycle before the group itself
            // is forgotten.
            ObserverGroup observerGroup = (ObserverGroup) observerGroups.get(requestKey);
            if (observerGroup != null) {
                ArrayList observers = observerGroup.observers;
                int size = observers.size();
                int i = 0;
                while (i < size) {
                    Object observer = observers.get(i);
                    i++;
                    observerGroup.lifecycle.removeObserver((LifecycleEventObserver) observer);
                }
                observers.clear();
                observerGroups.remove(requestKey);
            }
        }
    }
}
