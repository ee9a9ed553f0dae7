/*
 * Holds an action until the activity's decor view draws, and stops listening once the activity is
 * ready or ten seconds have passed. execute stores the action. If a draw listener is attached it
 * invalidates the view; if not, it posts a kind-0 ActionRunnable on the next animation frame.
 * onDraw runs and clears the action, then reads the shared ReadyState under its lock. run removes
 * the draw listener and is posted rather than called inside onDraw, since a draw listener may not
 * be removed from within onDraw.
 */
package unnamed;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.concurrent.Executor;

public final class FullyDrawnDeferrer implements ViewTreeObserver.OnDrawListener, Runnable, Executor {
    public final ComponentHost activity;
    public final long deadlineMillis;
    public Runnable pendingAction;
    public boolean waitingForDraw;

    public FullyDrawnDeferrer(ComponentHost activity) {
        this.activity = activity;
        // The deadline is fixed when the object is built, at 10000 ms of uptime later; onDraw
        // checks it only when no action is pending.
        this.deadlineMillis = SystemClock.uptimeMillis() + 10000;
    }

    public final void attachTo(View decorView) {
        // This guard keeps the same listener from being added twice while it is still waiting.
        if (this.waitingForDraw) {
            return;
        }
        this.waitingForDraw = true;
        decorView.getViewTreeObserver().addOnDrawListener(this);
    }

    @Override
    public final void execute(Runnable runnable) {
        runnable.getClass();
        this.pendingAction = runnable;
        View decorView = this.activity.getWindow().getDecorView();
        decorView.getClass();
        if (this.waitingForDraw) {
            // invalidate is called directly only on the main thread; other threads schedule the
            // redraw with postInvalidate.
            if (Utils.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                decorView.invalidate();
                return;
            } else {
                decorView.postInvalidate();
                return;
            }
        }
        decorView.postOnAnimation(new ActionRunnable(0, this));
    }

    @Override
    public final void onDraw() {
        Runnable runnable = this.pendingAction;
        if (runnable != null) {
            runnable.run();
            this.pendingAction = null;
            ReadyState readyState = (ReadyState) this.activity.readyTracker.getValue();
            boolean isReady;
            synchronized (readyState.lock) {
                isReady = readyState.ready;
            }
            // It detaches only once the activity is ready; until then it keeps listening, so later
            // actions still run on a draw.
            if (isReady) {
                this.waitingForDraw = false;
                this.activity.getWindow().getDecorView().post(this);
                return;
            }
            return;
        }
        // With nothing pending, a draw after the deadline ends the wait; for example, a draw at
        // 10001 ms after creation detaches the listener.
        if (SystemClock.uptimeMillis() > this.deadlineMillis) {
            this.waitingForDraw = false;
            this.activity.getWindow().getDecorView().post(this);
        }
    }

    @Override
    public final void run() {
        this.activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
