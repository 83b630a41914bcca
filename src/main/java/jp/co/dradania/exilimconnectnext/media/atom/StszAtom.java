/*
 * Parses a sample-size table from a stream. After the parent reads version and flags, readData
 * reads a common sample size and an entry count. Only when the common size is zero does it read
 * one 4-byte size per entry into a list, which getSampleSizes returns directly.
 */
package jp.co.dradania.exilimconnectnext.media.atom;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StszAtom extends AtomWithVersionAndFlags {
    private static final String TAG = StszAtom.class.getSimpleName();

    private int mSampleSize;
    private int mNumberOfEntries;
    private ArrayList<Integer> mSampleSizes = new ArrayList<Integer>();
    private final int mAtomSize;
    private final boolean mLargeSize;

    /**
     * Factory used by the atom parser: getType reports the stsz type code, and create builds an
     * atom whose fields stay zero until readData runs.
     */
    public static final Atom.CreateInstance Creator = new Atom.CreateInstance() {
        @Override
        public int getType() {
            return TYPE_stsz;
        }

        @Override
        public Atom create(long offset, int atomSize, boolean largeSize) {
            return new StszAtom(offset, atomSize, largeSize);
        }
    };

    public StszAtom(long atomOffset, int atomSize, boolean largeSize) {
        super(atomOffset, atomSize, largeSize);
        mAtomSize = atomSize;
        mLargeSize = largeSize;
    }

    public int getSampleSize() {
        return mSampleSize;
    }

    public int getNumberOfEntries() {
        return mNumberOfEntries;
    }

    public List<Integer> getSampleSizes() {
        return mSampleSizes;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(100);

        builder.append(super.toString());
        builder.append(", sample_size:");
        builder.append(mSampleSize);
        builder.append(", entries:");
        builder.append(mNumberOfEntries);
        builder.append(", sampleSizes:");
        builder.append(Arrays.toString(mSampleSizes.toArray(new Integer[]{})));

        return builder.toString();
    }

    @Override
    public int readData(InputStream stream) throws IOException {
        int readBytes = super.readData(stream);

        mSampleSize = this.readInt(stream);
        readBytes += 4;

        mNumberOfEntries = this.readInt(stream);
        readBytes += 4;

        // Per-sample sizes follow only when no common sample size is given
        if (mSampleSize == 0) {
            // Rejects entry counts whose 4-byte entries could not fit in the declared atom size,
            // e.g. 30 entries need 120 bytes and fail in a 100-byte atom. The product is taken in
            // long so a large count cannot wrap, and large-size atoms skip this check.
            if (!mLargeSize && (long) mNumberOfEntries * 4 > (long) mAtomSize) {
                throw new IOException("stsz entry count exceeds atom size: " + mNumberOfEntries);
            }
            for (int i = 0; i < mNumberOfEntries; i++) {
                Integer value = this.readInt(stream);
                readBytes += 4;

                mSampleSizes.add(value);
            }
        }

        // The total is the parent's bytes plus 8, plus 4 per entry read; a nonzero common size
        // leaves the list empty.
        return readBytes;
    }
}
