/*
 * RandomProvider that returns the calling thread's ThreadLocalRandom, which avoids contention on a
 * shared Random.
 */
package unnamed;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomSource extends RandomProvider {
    @Override
    public final Random getRandom() {
        return ThreadLocalRandom.current();
    }
}
