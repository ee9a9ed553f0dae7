package unnamed;

import java.util.Objects;
import java.util.Random;

public final class ThreadLocalRandomProvider extends RandomProvider {
    public final ThreadLocalRandom2 randomHolder = new ThreadLocalRandom2();

    /**
     * Never returns null, because initialValue always creates a Random. The check only guards the
     * cast.
     */
    @Override
    public final Random getRandom() {
        Object holder = this.randomHolder.get();
        Objects.requireNonNull(holder);
        return (Random) holder;
    }
}
