/*
 * Splits the 4-byte word after an atom's header into a version in the top byte and 24 bits of
 * flags, and writes them back in that same place after the header.
 */
package jp.co.dradania.exilimconnectnext.media.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A full atom: a 1-byte version and 3 bytes of flags follow the header.
 */
public class AtomWithVersionAndFlags extends Atom {
    private static final String TAG = AtomWithVersionAndFlags.class.getSimpleName();

    private int mVersion;
    private int mFlags;

    public AtomWithVersionAndFlags(long atomOffset, int atomSize, boolean largeSize) {
        super(atomOffset, atomSize, largeSize);
    }

    public int getVersion() {
        return mVersion;
    }

    @Override
    public String toString() {
        return super.toString() + ", version:" + mVersion + ", flags:" + mFlags;
    }

    @Override
    public int readData(InputStream stream) throws IOException {
        int readBytes = super.readData(stream);

        int versionAndFlags = readInt(stream);
        readBytes += 4;
        // The unsigned shift keeps the version in 0..255; for example, 0x01000003 gives version 1
        // and flags 3.
        mVersion = versionAndFlags >>> 24;
        mFlags = versionAndFlags & 0xFFFFFF;

        return readBytes;
    }

    @Override
    public void writeData(OutputStream stream) throws IOException {
        super.writeData(stream);

        // Rejoins the two parts into the word that was read; the superclass has already written
        // the header, so the word lands right after it.
        writeInt(stream, (mVersion << 24) | mFlags);
    }
}
