/*
 * Immutable holder of a type code, raw bytes and a compressed flag; the array reference is stored
 * as given.
 */
package unnamed;

public final class Packet {
    public final int type;
    public final byte[] data;
    public final boolean compressed;

    public Packet(int type, byte[] data, boolean compressed) {
        this.type = type;
        this.data = data;
        this.compressed = compressed;
    }
}
