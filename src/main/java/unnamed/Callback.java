/*
 * A single-method interface whose invoke produces an Object.
 */
package unnamed;

public interface Callback {
    Object invoke();
}
