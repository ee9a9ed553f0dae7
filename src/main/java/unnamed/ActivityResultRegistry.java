package unnamed;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Maps launcher keys to request codes and hands each activity result to the callback of its key.
 */
public final class ActivityResultRegistry {
    public final ComponentHost host;
    public final LinkedHashMap callbacks = new LinkedHashMap();
    public final LinkedHashMap pendingResults = new LinkedHashMap();
    public final Bundle savedState = new Bundle();
    public final ArrayList launchedKeys = new ArrayList();
    public final LinkedHashMap keyToRequestCode = new LinkedHashMap();
    public final LinkedHashMap requestCodeToKey = new LinkedHashMap();
    public final LinkedHashMap observerGroups = new LinkedHashMap();

    public ActivityResultRegistry(ComponentHost host) {
        this.host = host;
    }

    /**
     * Request codes start at 1 and follow the order of registration.
     */
    public final void register(String key, ComponentHost componentHost, ActivityResultListener callback, ResultContract contract) {
        // The code comes from the current map size, so with two keys already mapped the next one
        // gets 3.
        Integer requestCode = this.keyToRequestCode.size() + 1;
        this.keyToRequestCode.put(key, requestCode);
        this.requestCodeToKey.put(requestCode, key);
        ObserverGroup group = (ObserverGroup) this.observerGroups.get(key);
        // All registrations for one key share a group bound to the lifecycle of the first
        // registrant.
        if (group == null) {
            group = new ObserverGroup(componentHost.lifecycle);
            this.observerGroups.put(key, group);
        }
        ResultLifecycleObserver observer = new ResultLifecycleObserver(this, key, callback, contract);
        group.observers.add(observer);
        group.lifecycle.addObserver(observer);
    }

    /**
     * contract is not consulted here; the intent is started as given with the key's request code.
     */
    public final void onLaunch(int requestCode, ResultContract contract, Intent intent) {
        this.host.startActivityForResult(intent, requestCode);
    }

    /**
     * A result for a launched key goes to its callback when one is registered; otherwise it waits
     * in pendingResults until the next ON_START.
     */
    public final void dispatchResult(int requestCode, int resultCode, Intent data) {
        String key = (String) this.requestCodeToKey.get(requestCode);
        // Results for request codes that were never registered are dropped.
        if (key == null) {
            return;
        }
        ActivityResult result = new ActivityResult(data, resultCode);
        CallbackRegistration registration = (CallbackRegistration) this.callbacks.get(key);
        // remove() both checks and consumes the launch, so a second result for the same key goes
        // to pendingResults.
        if (registration != null && this.launchedKeys.remove(key)) {
            registration.callback.onResult(result);
            return;
        }
        // A later result for the same key replaces one that is still pending.
        this.pendingResults.put(key, result);
    }
}
