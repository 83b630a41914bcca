/*
 * Reads a chunk offset table into an array of longs, for both 32-bit "stco" and 64-bit "co64"
 * atoms. The two Creators differ only in the width flag they pass, and AtomParser registers both.
 * readData runs after the superclass has read the version and flags, and it returns the total
 * bytes consumed.
 */
package jp.co.dradania.exilimconnectnext.media.atom;

import java.io.IOException;
import java.io.InputStream;

/**
 * Chunk offset table: an entry count, then the file offset of each chunk, 4 bytes each in "stco"
 * and 8 bytes each in "co64".
 */
public class StcoAtom extends AtomWithVersionAndFlags {
    private static final String TAG = StcoAtom.class.getSimpleName();

    /**
     * Set by the Creator that made the atom; it fixes each entry's width in readData.
     */
    private final boolean mIs64;
    /**
     * Stays empty until readData runs, so getChunkOffsets never returns null.
     */
    private long[] mChunkOffsets = new long[0];

    public static final Atom.CreateInstance Creator = new Atom.CreateInstance() {
        @Override
        public int getType() {
            return TYPE_stco;
        }

        @Override
        public Atom create(long offset, int atomSize, boolean largeSize) {
            return new StcoAtom(offset, atomSize, largeSize, false);
        }
    };

    public static final Atom.CreateInstance Creator64 = new Atom.CreateInstance() {
        @Override
        public int getType() {
            return TYPE_co64;
        }

        @Override
        public Atom create(long offset, int atomSize, boolean largeSize) {
            return new StcoAtom(offset, atomSize, largeSize, true);
        }
    };

    /**
     * Private, so instances come only from Creator or Creator64.
     */
    private StcoAtom(long atomOffset, int atomSize, boolean largeSize, boolean is64) {
        super(atomOffset, atomSize, largeSize);
        mIs64 = is64;
    }

    /**
     * Returns the array itself, not a copy.
     */
    public long[] getChunkOffsets() {
        return mChunkOffsets;
    }

    @Override
    public String toString() {
        return super.toString() + ", entries:" + mChunkOffsets.length;
    }

    @Override
    public int readData(InputStream stream) throws IOException {
        int readBytes = super.readData(stream);

        int numberOfEntries = readInt(stream);
        readBytes += 4;
        int entrySize = mIs64 ? 8 : 4;
        // Checked before allocating, so a negative or very large count fails with IOException
        // instead of creating an oversized array; a count that still runs past the data ends in
        // EOFException.
        if (numberOfEntries < 0 || (long) numberOfEntries * entrySize > getSize()) {
            throw new IOException(typeName(getType()) + " entry count exceeds atom size: " + numberOfEntries);
        }

        mChunkOffsets = new long[numberOfEntries];
        for (int i = 0; i < numberOfEntries; i++) {
            // stco offsets are read as unsigned, so they stay positive up to 4294967295.
            mChunkOffsets[i] = mIs64 ? readLong(stream) : readUInt(stream);
            // For 3 stco entries with an 8-byte header, the total is 8 + 4 + 4 + 12 = 28 bytes.
            readBytes += entrySize;
        }

        return readBytes;
    }
}
