/*
 * Static helper copying source[startIndex, endIndex) into destination, starting at
 * destinationOffset.
 */
package unnamed;

public abstract class ArrayUtils extends CommonUtils {
    public static void copyRange(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex) {
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }
}
