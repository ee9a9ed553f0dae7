package unnamed;

import android.os.Parcel;
import android.util.SparseIntArray;

/**
 * Works on keyed sections in a Parcel. Each section starts with two ints, its size in bytes and
 * its key. position marks the next section, and endPosition bounds reading.
 */
public final class ParcelSectionReader extends BaseParcelReader {
    public final Parcel parcel;
    public final int startPosition;
    public final int endPosition;
    public final String indent;
    public int position;
    public int currentKey = -1;
    public int openSection = -1;
    public final SparseIntArray positions = new SparseIntArray();

    public ParcelSectionReader(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap(), new ArrayMap(), new ArrayMap());
    }

    public ParcelSectionReader(Parcel parcel, int startPosition, int endPosition, String indent, ArrayMap first, ArrayMap second, ArrayMap third) {
        super(first, second, third);
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.position = startPosition;
        this.indent = indent;
    }

    @Override
    public final ParcelSectionReader nested() {
        Parcel chunk = this.parcel;
        int position = chunk.dataPosition();
        int start = this.position == this.startPosition ? this.endPosition : this.position;
        String childIndent = this.indent + "  ";
        ArrayMap first = this.first;
        ArrayMap second = this.second;
        ArrayMap third = this.third;
        return new ParcelSectionReader(chunk, position, start, childIndent, first, second, third);
    }

    @Override
    public final boolean findKey(int key) {
        // Moves forward one section at a time by each stored size until the key is found or the
        // data ends. Stops early once the current key's decimal string sorts after the target.
        while (this.position < this.endPosition && this.currentKey != key) {
            if (String.valueOf(this.currentKey).compareTo(String.valueOf(key)) > 0) {
                return false;
            }
            int chunk = this.position;
            Parcel p = this.parcel;
            p.setDataPosition(chunk);
            chunk = p.readInt();
            this.currentKey = p.readInt();
            this.position += chunk;
        }
        return this.currentKey == key;
    }

    @Override
    public final void startSection(int key) {
        // The previous section is closed first by writing its size over its placeholder. Example:
        // opened at 100 and now at 140, so 40 is written at 100.
        int chunk = this.openSection;
        SparseIntArray positions = this.positions;
        Parcel p = this.parcel;
        if (chunk >= 0) {
            int size = positions.get(chunk);
            chunk = p.dataPosition();
            p.setDataPosition(size);
            p.writeInt(chunk - size);
            p.setDataPosition(chunk);
        }
        this.openSection = key;
        positions.put(key, p.dataPosition());
        // Size placeholder, filled in when the next section starts.
        p.writeInt(0);
        p.writeInt(key);
    }
}
