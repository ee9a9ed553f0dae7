/*
 * Static helpers: reusable empty arrays, per-API-level version bytes, a binary search over a
 * sorted prefix of an int array, and null-tolerant equality.
 */
package unnamed;

import java.util.Objects;

public abstract class CommonUtils {
    public static final int[] EMPTY_INTS = new int[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    // ART profile format versions: "015" from API 31, "005" on 26, "009" on 27, "010" on 28 to 30.
    public static final byte[] VERSION_FOR_API_31 = {'0', '1', '5', 0};
    public static final byte[] VERSION_FOR_API_26 = {'0', '0', '5', 0};
    public static final byte[] VERSION_FOR_API_27 = {'0', '0', '9', 0};
    public static final byte[] VERSION_FOR_API_28 = {'0', '1', '0', 0};

    /**
     * Searches the first size hashes, which are sorted; a miss gives ~insertionPoint.
     */
    public static int binarySearch(int[] hashes, int size, int value) {
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            // The unsigned shift halves the sum correctly even when low + high passes
            // Integer.MAX_VALUE.
            int middle = (low + high) >>> 1;
            int hash = hashes[middle];
            if (hash < value) {
                low = middle + 1;
            } else if (hash > value) {
                high = middle - 1;
            } else {
                return middle;
            }
        }
        // Example: hashes {2, 5, 9}, size 3, value 6: 5 < 6 sets low 2, 9 > 6 sets high 1, result
        // ~2 = -3.
        return ~low;
    }

    public static boolean equal(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
