/*
 * Abstract base whose constructor takes an int seed and ignores it.
 */
package unnamed;

public abstract class RandomBase {
    public RandomBase(int seed) {
    }
}
