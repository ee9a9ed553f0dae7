package unnamed;

import java.util.Random;

public final class ThreadLocalRandomProvider extends RandomProvider {
    public final RandomThreadLocal randomHolder = new RandomThreadLocal();

    /**
     * Never returns null, because initialValue always creates a Random.
     */
    @Override
    public final Random getRandom() {
        return this.randomHolder.get();
    }
}
