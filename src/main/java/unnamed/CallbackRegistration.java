/*
 * Holds the result callback that the registry stores per key in its callbacks map.
 */
package unnamed;

public final class CallbackRegistration {
    public final ActivityResultListener callback;

    public CallbackRegistration(ActivityResultListener callback, ResultContract contract) {
        this.callback = callback;
    }
}
