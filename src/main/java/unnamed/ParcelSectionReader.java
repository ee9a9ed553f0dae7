/*
 * Walks and writes a Parcel laid out as consecutive sections, each starting with an int byte size
 * (header included) and an int key. findKey skips forward section by section from position up to
 * endPosition, startSection writes a header and back-fills the previous section's size, and nested
 * makes a child reader sharing the parcel and the three maps.
 */
package unnamed;

import android.os.Parcel;
import android.util.SparseIntArray;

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
        // The child ends at the current section boundary once one has been read, else at this
        // reader's end.
        int end = this.position == this.startPosition ? this.endPosition : this.position;
        return new ParcelSectionReader(this.parcel, this.parcel.dataPosition(), end, this.indent + "  ", this.first, this.second, this.third);
    }

    @Override
    public final boolean findKey(int key) {
        while (this.position < this.endPosition && this.currentKey != key) {
            // Keys are compared as decimal strings, so the scan stops once the current key sorts
            // after the target; e.g. 10 sorts before 9.
            if (String.valueOf(this.currentKey).compareTo(String.valueOf(key)) > 0) {
                return false;
            }
            Parcel p = this.parcel;
            p.setDataPosition(this.position);
            int size = p.readInt();
            this.currentKey = p.readInt();
            this.position += size;
        }
        return this.currentKey == key;
    }

    @Override
    public final void startSection(int key) {
        SparseIntArray positions = this.positions;
        Parcel p = this.parcel;
        if (this.openSection >= 0) {
            // Back-fill example: a section started at offset 100 with writing now at 140 gets size
            // 40, which includes its 8 header bytes.
            int sectionStart = positions.get(this.openSection);
            int end = p.dataPosition();
            p.setDataPosition(sectionStart);
            p.writeInt(end - sectionStart);
            p.setDataPosition(end);
        }
        this.openSection = key;
        positions.put(key, p.dataPosition());
        // 0 is a placeholder size, overwritten when the next section starts.
        p.writeInt(0);
        p.writeInt(key);
    }
}
