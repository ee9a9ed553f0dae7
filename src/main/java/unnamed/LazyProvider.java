/*
 * Computes a value on the first getValue call by running the initializer once, then returns that
 * value to every caller. The volatile field lets reads skip the lock after initialization. The
 * second check inside the lock keeps two threads from both running the initializer, which is
 * dropped afterwards.
 */
package unnamed;

import java.io.Serializable;

public final class LazyProvider implements Serializable {
    public Callback initializer;
    public volatile Object value;
    public final Object lock;

    public LazyProvider(Callback callback) {
        this.initializer = callback;
        this.value = ResultContract.UNINITIALIZED;
        this.lock = this;
    }

    public final Object getValue() {
        Object current = this.value;
        ResultContract uninitialized = ResultContract.UNINITIALIZED;
        if (current != uninitialized) {
            return current;
        }
        Object result;
        synchronized (this.lock) {
            result = this.value;
            if (result == uninitialized) {
                Callback callback = this.initializer;
                result = callback.invoke();
                this.value = result;
                this.initializer = null;
            }
        }
        return result;
    }

    @Override
    public final String toString() {
        // toString never forces initialization.
        if (this.value != ResultContract.UNINITIALIZED) {
            return String.valueOf(getValue());
        }
        return "Lazy value not initialized yet.";
    }
}
