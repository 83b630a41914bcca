package jp.co.dradania.exilimconnectnext.media.atom;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sample descriptions: an entry count, then entries of a 4-byte size, a 4-byte data format and the
 * format's fields. Only the first entry is kept. For a sound track its fields are, from the byte
 * after the format: 6 reserved bytes, data reference index (2), version (2), revision (2), vendor
 * (4), channel count (2), sample size (2), compression id (2), packet size (2) and the sample rate
 * as 16.16 fixed point (4).
 */
public class StsdAtom extends AtomWithVersionAndFlags {
    private static final String TAG = StsdAtom.class.getSimpleName();

    private static final int SOUND_FIELDS_SIZE = 28;

    private int mNumberOfEntries;
    private int mDataFormat;
    private byte[] mDescription = new byte[0];

    public static final Atom.CreateInstance Creator = new Atom.CreateInstance() {
        @Override
        public int getType() {
            return TYPE_stsd;
        }

        @Override
        public Atom create(long offset, int atomSize, boolean largeSize) {
            return new StsdAtom(offset, atomSize, largeSize);
        }
    };

    public StsdAtom(long atomOffset, int atomSize, boolean largeSize) {
        super(atomOffset, atomSize, largeSize);
    }

    public int getDataFormat() {
        return mDataFormat;
    }

    /** Channel count of a sound description; 0 when the description is too short. */
    public int getChannelCount() {
        return mDescription.length < SOUND_FIELDS_SIZE ? 0 : soundField(16, 2);
    }

    /** Sample rate in Hz of a sound description; 0 when the description is too short. */
    public int getSampleRate() {
        return mDescription.length < SOUND_FIELDS_SIZE ? 0 : soundField(24, 4) >>> 16;
    }

    private int soundField(int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (mDescription[offset + i] & 0xFF);
        }
        return value;
    }

    @Override
    public String toString() {
        return super.toString() + ", entries:" + mNumberOfEntries + ", dataFormat:" + typeName(mDataFormat);
    }

    @Override
    public int readData(InputStream stream) throws IOException {
        int readBytes = super.readData(stream);

        mNumberOfEntries = readInt(stream);
        readBytes += 4;

        if (mNumberOfEntries > 0) {
            int entrySize = readInt(stream);
            mDataFormat = readInt(stream);
            readBytes += 8;
            if (entrySize < 8 || entrySize > getSize()) {
                throw new IOException("stsd entry size exceeds atom size: " + entrySize);
            }
            mDescription = new byte[entrySize - 8];
            readFully(stream, mDescription);
            readBytes += mDescription.length;
        }

        return readBytes;
    }
}
