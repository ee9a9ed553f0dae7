package unnamed;

/**
 * The registry's entry holding the callback for one request key.
 */
public final class CallbackRegistration {
    public final ResultCallback2 callback;

    public CallbackRegistration(ResultCallback2 callback, ResultContract contract) {
        this.callback = callback;
    }
}
