/*
 * Holds one mutable value in a public field.
 */
package unnamed;

public final class ValueSlot extends CommonUtils {
    public Object value;
}
