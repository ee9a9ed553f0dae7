/*
 * Serializable two-value tuple with value equality. first may be null and is compared null-safely;
 * second is dereferenced in equals and hashCode, so it must be non-null.
 */
package unnamed;

import java.io.Serializable;

public final class Pair implements Serializable {
    public final Object first;
    public final Serializable second;

    public Pair(Serializable first, Serializable second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Pair) {
                Pair pair = (Pair) other;
                if (Utils.areEqual(this.first, pair.first) && this.second.equals(pair.second)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        Object first = this.first;
        // Computes 31 * hash(first) + hash(second), with a null first counting as 0; for example,
        // a null first and a second whose hash is 7 give 7.
        return this.second.hashCode() + ((first == null ? 0 : first.hashCode()) * 31);
    }

    @Override
    public final String toString() {
        return "(" + this.first + ", " + this.second + ")";
    }
}
