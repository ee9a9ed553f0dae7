/*
 * Lazy factory whose invoke builds one of several objects bound to the host, chosen by kind. Kind
 * 0 reports the host fully drawn. Kind 1 creates the ReadyState for the host's FullyDrawnDeferrer,
 * with a kind-0 factory as its callback. Kind 2 builds the back-press dispatcher, and any other
 * kind defers to Utils.createDefault.
 */
package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.OnBackPressedDispatcher;

public final class TaskFactory extends TaskBase implements Callback {
    public final int kind;
    public final ComponentHost activity;

    public TaskFactory(ComponentHost componentHost, int kind) {
        this.kind = kind;
        this.activity = componentHost;
    }

    @Override
    public final Object invoke() {
        ComponentHost componentHost = this.activity;
        switch (kind) {
            case 0:
                componentHost.reportFullyDrawn();
                return ResultContract.DEFAULT;
            case 1:
                return new ReadyState(componentHost.fullyDrawnDeferrer, new TaskFactory(componentHost, 0));
            case 2:
                // When no callback handles back, the dispatcher falls back to the host's own back
                // handling through a kind-1 ActionRunnable.
                OnBackPressedDispatcher result = new OnBackPressedDispatcher(new ActionRunnable(1, componentHost));
                // From API 33 the observer is registered on the main thread: directly when already
                // there, and otherwise by posting to the main looper.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (Utils.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                        componentHost.lifecycle.addObserver(new BackDispatcherObserver(result, componentHost));
                    } else {
                        new Handler(Looper.getMainLooper()).post(new UiTask(componentHost, result, 0));
                    }
                }
                return result;
            default:
                return Utils.createDefault(componentHost);
        }
    }
}
