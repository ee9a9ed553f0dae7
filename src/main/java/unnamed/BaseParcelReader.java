/*
 * Abstract base holding three ArrayMaps fixed at construction, with abstract hooks for a nested
 * reader, key lookup and starting a section.
 */
package unnamed;

public abstract class BaseParcelReader {
    public final ArrayMap first;
    public final ArrayMap second;
    public final ArrayMap third;

    public BaseParcelReader(ArrayMap first, ArrayMap second, ArrayMap third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public abstract BaseParcelReader nested();

    public abstract boolean findKey(int key);

    public abstract void startSection(int key);
}
