/*
 * Runs one of two actions chosen by a kind code, on an untyped target. Kind 0 treats the target as
 * a FullyDrawnDeferrer, which posts it on the next animation frame. Any other kind treats the
 * target as a ComponentHost; TaskFactory hands a kind-1 instance to OnBackPressedDispatcher.
 */
package unnamed;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kind 0 runs the deferrer's pending action at most once. Any other kind runs the host's
        // own back handling, the back dispatcher's fallback.
        switch (kind) {
            case 0:
                FullyDrawnDeferrer deferrer = (FullyDrawnDeferrer) target;
                Runnable runnable = deferrer.pendingAction;
                if (runnable != null) {
                    runnable.run();
                    // Clearing after the run means a later repost or onDraw finds nothing left to
                    // run.
                    deferrer.pendingAction = null;
                    return;
                }
                return;
            default:
                ComponentHost host = (ComponentHost) target;
                try {
                    host.handleBackAsActivity();
                    return;
                } catch (IllegalStateException e) {
                    // Only this exact state-loss message is swallowed, so back handling after
                    // state is saved is dropped; any other IllegalStateException propagates.
                    if (!Utils.areEqual(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw e;
                    }
                    return;
                } catch (NullPointerException e) {
                    // The same exact-message filter applies here; a NullPointerException with any
                    // other message is rethrown.
                    if (!Utils.areEqual(e.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        throw e;
                    }
                    return;
                }
        }
    }
}
