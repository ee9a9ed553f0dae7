/*
 * Static helpers that always throw: an array index error, or IllegalStateException with a message.
 */
package unnamed;

public abstract class ErrorReporter {
    public static void indexOutOfBounds(int index) {
        throw new ArrayIndexOutOfBoundsException(index);
    }

    public static void report(String message) {
        throw new IllegalStateException(message);
    }
}
