/*
 * Static helpers: null-tolerant equality, and a factory returning a new ComponentRegistry that
 * ignores its host.
 */
package unnamed;

import java.util.Objects;

public abstract class Utils {
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static Object createDefault(ComponentHost componentHost) {
        return new ComponentRegistry();
    }
}
