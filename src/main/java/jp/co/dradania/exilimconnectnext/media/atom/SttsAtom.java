/*
 * Parses a time-to-sample table. readData reads an entry count after the parent's version and
 * flags and checks it against the atom size. It then reads that many pairs of sample count and
 * sample duration into TimeToSample records, kept in stream order. getTimeToSamples returns the
 * live internal list, and toString prints every entry.
 */
package jp.co.dradania.exilimconnectnext.media.atom;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SttsAtom extends AtomWithVersionAndFlags {
    private static final String TAG = SttsAtom.class.getSimpleName();

    /**
     * シンプルなstructureのクラス
     */
    public static class TimeToSample {
        /**
         * Both values are kept exactly as read, as signed ints with final fields, so a record
         * cannot change after construction.
         */
        public final int sampleCount;
        public final int sampleDuration;

        public TimeToSample(int count, int duration) {
            sampleCount = count;
            sampleDuration = duration;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(50);
            builder.append("{sampleCount:");
            builder.append(sampleCount);
            builder.append(", sampleDuration:");
            builder.append(sampleDuration);
            builder.append("}");
            return builder.toString();
        }
    }

    private int mNumberOfEntries;
    private ArrayList<TimeToSample> mTimeToSamples = new ArrayList<TimeToSample>();
    private final int mAtomSize;
    private final boolean mLargeSize;

    public static final Atom.CreateInstance Creator = new Atom.CreateInstance() {
        @Override
        public int getType() {
            return TYPE_stts;
        }

        @Override
        public Atom create(long offset, int atomSize, boolean largeSize) {
            return new SttsAtom(offset, atomSize, largeSize);
        }
    };

    public SttsAtom(long atomOffset, int atomSize, boolean largeSize) {
        super(atomOffset, atomSize, largeSize);
        mAtomSize = atomSize;
        mLargeSize = largeSize;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(100);

        builder.append(super.toString());
        builder.append(", entries:");
        builder.append(mNumberOfEntries);
        builder.append(", timeToSamples:");
        builder.append(Arrays.toString(mTimeToSamples.toArray(new TimeToSample[]{})));

        return builder.toString();
    }

    public int getNumberOfEntries() {
        return mNumberOfEntries;
    }

    public List<TimeToSample> getTimeToSamples() {
        return mTimeToSamples;
    }

    @Override
    public int readData(InputStream stream) throws IOException {
        int readBytes = super.readData(stream);

        mNumberOfEntries = this.readInt(stream);
        readBytes += 4;

        // Each entry takes 8 bytes, so a count whose entries would exceed the declared atom size
        // is rejected before the list grows, e.g. 20 entries need 160 bytes and fail in a 150-byte
        // atom. Large-size atoms skip the check, and the long product cannot overflow.
        if (!mLargeSize && (long) mNumberOfEntries * 8 > (long) mAtomSize) {
            throw new IOException("stts entry count exceeds atom size: " + mNumberOfEntries);
        }

        // Within each entry the count is read before the duration; a count of zero or below reads
        // nothing and leaves the list empty.
        for (int i = 0; i < mNumberOfEntries; i++) {
            int sampleCount = this.readInt(stream);
            readBytes += 4;

            int sampleDuration = this.readInt(stream);
            readBytes += 4;

            mTimeToSamples.add(new TimeToSample(sampleCount, sampleDuration));
        }

        // The return equals the parent's bytes plus 4, plus 8 per entry.
        return readBytes;
    }
}
