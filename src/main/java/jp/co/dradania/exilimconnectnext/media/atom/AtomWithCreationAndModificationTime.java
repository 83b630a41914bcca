/*
 * Reads and writes the creation and modification times that follow a full atom's version and
 * flags. The version that the superclass has just read decides whether each time is 4 or 8 bytes
 * wide. readData and writeData both call the superclass first, so the header, version and flags
 * come before the times, as they do in the file.
 */
package jp.co.dradania.exilimconnectnext.media.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A full atom that starts with its creation and modification times, in seconds since 1904: 4 bytes
 * each in version 0, 8 bytes each in version 1.
 */
public class AtomWithCreationAndModificationTime extends AtomWithVersionAndFlags {
    private static final String TAG = AtomWithCreationAndModificationTime.class.getSimpleName();

    private long mCreationTime;
    private long mModificationTime;

    public AtomWithCreationAndModificationTime(long atomOffset, int atomSize, boolean largeSize) {
        super(atomOffset, atomSize, largeSize);
    }

    @Override
    public String toString() {
        return super.toString() + ", creationTime:" + mCreationTime + ", modificationTime:" + mModificationTime;
    }

    @Override
    public int readData(InputStream stream) throws IOException {
        // The version has to be read before the times, because it sets their width.
        int readBytes = super.readData(stream);

        if (getVersion() == 1) {
            mCreationTime = readLong(stream);
            mModificationTime = readLong(stream);
            readBytes += 16;
        } else {
            // Read as unsigned, so 0xFFFFFFFF gives 4294967295 rather than -1.
            mCreationTime = readUInt(stream);
            mModificationTime = readUInt(stream);
            // With an 8-byte header this makes 8 + 4 + 8 = 20 bytes consumed.
            readBytes += 8;
        }

        return readBytes;
    }

    @Override
    public void writeData(OutputStream stream) throws IOException {
        super.writeData(stream);

        if (getVersion() == 1) {
            // writeUInt keeps only the low 32 bits, so the high half is written first by shifting:
            // 0x100000002 becomes 00000001 then 00000002.
            writeUInt(stream, mCreationTime >>> 32);
            writeUInt(stream, mCreationTime);
            writeUInt(stream, mModificationTime >>> 32);
            writeUInt(stream, mModificationTime);
        } else {
            writeUInt(stream, mCreationTime);
            writeUInt(stream, mModificationTime);
        }
    }
}
