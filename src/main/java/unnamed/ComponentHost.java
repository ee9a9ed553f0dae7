package unnamed;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedDispatcher;
import androidx.core.app.ComponentActivity;

/**
 * Activity base that feeds its own lifecycle, result registry and back dispatcher. The androidx
 * ComponentActivity below it is the LifecycleOwner that OnBackPressedDispatcher.addCallback takes.
 */
public class ComponentHost extends ComponentActivity {
    public final Lifecycle lifecycle = new Lifecycle(this);
    public final ActivityResultRegistry registry = new ActivityResultRegistry(this);
    public final FullyDrawnDeferrer fullyDrawnDeferrer = new FullyDrawnDeferrer(this);
    /**
     * Fallback for the dispatcher when no enabled callback handles back.
     */
    public final LazyProvider backDispatcherHolder = new LazyProvider(new TaskFactory(this, 2));
    public final LazyProvider readyTracker = new LazyProvider(new TaskFactory(this, 1));

    /**
     * Each launcher gets its own key in the registry, in registration order.
     */
    public final LicenseStore registerForResult(ActivityResultListener callback, ResultContract contract) {
        // The key uses the size before registering, so the first launcher gets activity_rq#0 and
        // request code 1.
        String key = "activity_rq#" + this.registry.keyToRequestCode.size();
        this.registry.register(key, this, callback, contract);
        return new LicenseStore(this.registry, key, contract);
    }

    /**
     * The dispatcher's fallback: the Activity's own back handling, which closes it.
     */
    public final void handleBackAsActivity() {
        // Calls the platform handler directly, which skips this class's override and so the
        // dispatcher.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        ((OnBackPressedDispatcher) this.backDispatcherHolder.getValue()).onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dispatched after super.onCreate, so observers see an activity that is already created.
        this.lifecycle.dispatch(LifecycleEvent.ON_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.lifecycle.dispatch(LifecycleEvent.ON_START);
    }

    @Override
    public void onStop() {
        // Stop and destroy are dispatched before super, the reverse of create and start, so
        // observers act while the activity is still intact.
        this.lifecycle.dispatch(LifecycleEvent.ON_STOP);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        this.lifecycle.dispatch(LifecycleEvent.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The registry then routes the result by request code and drops any code it does not know.
        super.onActivityResult(requestCode, resultCode, data);
        this.registry.dispatchResult(requestCode, resultCode, data);
    }
}
