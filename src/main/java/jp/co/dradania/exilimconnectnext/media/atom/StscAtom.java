package jp.co.dradania.exilimconnectnext.media.atom;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sample-to-chunk table: an entry count, then 12-byte entries of first chunk (numbered from 1),
 * samples per chunk and sample description id. An entry holds until the next entry's first chunk.
 */
public class StscAtom extends AtomWithVersionAndFlags {
    private static final String TAG = StscAtom.class.getSimpleName();

    private int[] mFirstChunks = new int[0];
    private int[] mSamplesPerChunk = new int[0];

    public static final Atom.CreateInstance Creator = new Atom.CreateInstance() {
        @Override
        public int getType() {
            return TYPE_stsc;
        }

        @Override
        public Atom create(long offset, int atomSize, boolean largeSize) {
            return new StscAtom(offset, atomSize, largeSize);
        }
    };

    public StscAtom(long atomOffset, int atomSize, boolean largeSize) {
        super(atomOffset, atomSize, largeSize);
    }

    /**
     * @param chunk chunk number, from 1
     * @return the samples in that chunk, 0 before the first entry
     */
    public int getSamplesPerChunk(int chunk) {
        int samples = 0;
        for (int i = 0; i < mFirstChunks.length && mFirstChunks[i] <= chunk; i++) {
            samples = mSamplesPerChunk[i];
        }
        return samples;
    }

    @Override
    public String toString() {
        return super.toString() + ", entries:" + mFirstChunks.length;
    }

    @Override
    public int readData(InputStream stream) throws IOException {
        int readBytes = super.readData(stream);

        int numberOfEntries = readInt(stream);
        readBytes += 4;
        if (numberOfEntries < 0 || (long) numberOfEntries * 12 > getSize()) {
            throw new IOException("stsc entry count exceeds atom size: " + numberOfEntries);
        }

        mFirstChunks = new int[numberOfEntries];
        mSamplesPerChunk = new int[numberOfEntries];
        for (int i = 0; i < numberOfEntries; i++) {
            mFirstChunks[i] = readInt(stream);
            mSamplesPerChunk[i] = readInt(stream);
            readInt(stream); // sample description id
            readBytes += 12;
        }

        return readBytes;
    }
}
