/*
 * Reads and writes the fixed-layout body of a track header atom that follows the parent's creation
 * and modification times. That body holds the track's identity, duration, layering and volume
 * fields, a nine-int matrix and its dimensions, with reserved gaps between them. readData and
 * writeData walk the same field order, so the two must change together. Reserved bytes are skipped
 * on read and written back as zeros.
 */
package jp.co.dradania.exilimconnectnext.media.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class TkhdAtom extends AtomWithCreationAndModificationTime {
    private static final String TAG = TkhdAtom.class.getSimpleName();

    private int mTrackID;
    private long mDuration;
    private short mLayer;
    private short mAlternateGroup;
    private short mVolume;
    /**
     * Always nine ints, read and written in index order.
     */
    private int[] mMatrixStructure = new int[9];
    private long mTrackWidth;
    private long mTrackHeight;

    public static final Atom.CreateInstance Creator = new Atom.CreateInstance() {
        @Override
        public int getType() {
            return TYPE_tkhd;
        }

        @Override
        public Atom create(long offset, int atomSize, boolean largeSize) {
            return new TkhdAtom(offset, atomSize, largeSize);
        }
    };

    public TkhdAtom(long atomOffset, int atomSize, boolean largeSize) {
        super(atomOffset, atomSize, largeSize);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(200);

        builder.append(super.toString());

        builder.append(", trackID:");
        builder.append(mTrackID);

        builder.append(", duration:");
        builder.append(mDuration);

        builder.append(", layer:");
        builder.append(mLayer);

        builder.append(", alternateGroup:");
        builder.append(mAlternateGroup);

        builder.append(", volume:");
        builder.append(mVolume);

        builder.append(", matrixStructure:");
        builder.append(Arrays.toString(mMatrixStructure));

        builder.append(", trackWidth:");
        builder.append(mTrackWidth);

        builder.append(", trackHeight:");
        builder.append(mTrackHeight);

        return builder.toString();
    }

    @Override
    public int readData(InputStream stream) throws IOException {
        // After the parent's fields this consumes 72 bytes: 4 ID, 4 reserved, 4 duration, 8
        // reserved, three 2-byte shorts plus 2 reserved, 36 for the matrix, then 4 each for width
        // and height.
        int readBytes = super.readData(stream);

        mTrackID = this.readInt(stream);
        readBytes += 4;

        // Reserved bytes are not kept; the count advances by the full gap so the total still
        // matches the layout.
        stream.skip(4);
        readBytes += 4; // reserved

        mDuration = this.readUInt(stream);
        readBytes += 4;

        stream.skip(8);
        readBytes += 8; // reserved

        mLayer = this.readShort(stream);
        readBytes += 2;

        mAlternateGroup = this.readShort(stream);
        readBytes += 2;

        mVolume = this.readShort(stream);
        readBytes += 2;

        stream.skip(2);
        readBytes += 2; // reserved

        for (int i = 0; i < mMatrixStructure.length; i++) {
            mMatrixStructure[i] = this.readInt(stream);
            readBytes += 4;
        }

        mTrackWidth = this.readUInt(stream);
        readBytes += 4;

        mTrackHeight = this.readUInt(stream);
        readBytes += 4;

        return readBytes;
    }

    @Override
    public void writeData(OutputStream stream) throws IOException {
        // Parent fields are written first, mirroring the order readData consumes them.
        super.writeData(stream);

        writeInt(stream, mTrackID);

        writeInt(stream, 0); // reserved

        writeUInt(stream, mDuration);

        // Two zero ints fill the 8-byte reserved gap that readData skips in a single step.
        writeInt(stream, 0); // reserved

        writeInt(stream, 0); // reserved

        writeShort(stream, mLayer);

        writeShort(stream, mAlternateGroup);

        writeShort(stream, mVolume);

        writeShort(stream, (short) 0); // reserved

        for (int i = 0; i < mMatrixStructure.length; i++)
            writeInt(stream, mMatrixStructure[i]);

        writeUInt(stream, mTrackWidth);

        writeUInt(stream, mTrackHeight);
    }
}
