package unnamed;

import java.util.Random;

/**
 * Gives each thread its own Random, created on that thread's first get().
 */
public final class ThreadLocalRandom2 extends ThreadLocal {
    @Override
    public final Object initialValue() {
        return new Random();
    }
}
