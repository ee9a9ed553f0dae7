/*
 * Produces its owner's saved-state bundle on request. saveState starts from a copy of any restored
 * bundle, then walks the handles of a ComponentRegistry and clears the restored flag before
 * returning. A LazyProvider builds that registry from a TaskFactory over the component host on the
 * first getValue call.
 */
package unnamed;

import android.os.Bundle;

import java.util.Map;

public final class SavedStateSaver implements StateProvider {
    public final SavedStateSource source;
    public final LazyProvider registry;
    public boolean restored = false;
    public Bundle restoredState;

    public SavedStateSaver(SavedStateSource owner, ComponentHost component) {
        this.source = owner;
        this.registry = new LazyProvider(new TaskFactory(component,3));
    }

    @Override
    public final Bundle saveState() {
        Bundle bundle = new Bundle();
        if (this.restoredState != null) {
            bundle.putAll(this.restoredState);
        }

        for (Object item : ((ComponentRegistry) this.registry.getValue()).handles.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            SavedStateEntry savedStateEntry = (SavedStateEntry) entry.getValue();
            savedStateEntry.getClass();
            throw null;
        }

        this.restored = false;
        return bundle;
    }
}
