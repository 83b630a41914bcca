package jp.co.dradania.exilimconnectnext.media.atom;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A box of an MP4/QuickTime file: a 4-byte size, a 4-byte type and, when the size is 1, an 8-byte
 * size. AtomParser reads the header and creates the atom; readData then reads what follows the
 * header and returns the bytes of the atom consumed so far, header included. Atoms without a
 * class of their own are instances of this class, with the children of a container type.
 */
public class Atom {
    private static final String TAG = Atom.class.getSimpleName();

    public static final int TYPE_moov = toType("moov");
    public static final int TYPE_trak = toType("trak");
    public static final int TYPE_mdia = toType("mdia");
    public static final int TYPE_minf = toType("minf");
    public static final int TYPE_stbl = toType("stbl");
    public static final int TYPE_tkhd = toType("tkhd");
    public static final int TYPE_hdlr = toType("hdlr");
    public static final int TYPE_stsd = toType("stsd");
    public static final int TYPE_stts = toType("stts");
    public static final int TYPE_stsc = toType("stsc");
    public static final int TYPE_stsz = toType("stsz");
    public static final int TYPE_stco = toType("stco");
    public static final int TYPE_co64 = toType("co64");

    /**
     * Makes the atoms of one type. Each atom class exposes one as its Creator.
     */
    public interface CreateInstance {
        int getType();

        Atom create(long offset, int atomSize, boolean largeSize);
    }

    private final long mAtomOffset;
    private final int mAtomSize;
    private final boolean mLargeSize;
    /** Set by AtomParser once the atom is created. */
    int mType;
    final List<Atom> mChildren = new ArrayList<Atom>();

    public Atom(long atomOffset, int atomSize, boolean largeSize) {
        mAtomOffset = atomOffset;
        mAtomSize = atomSize;
        mLargeSize = largeSize;
    }

    /** Packs a four-character code such as "moov" into the int that the file holds. */
    public static int toType(String fourCC) {
        return (fourCC.charAt(0) << 24) | (fourCC.charAt(1) << 16) | (fourCC.charAt(2) << 8) | fourCC.charAt(3);
    }

    public static String typeName(int type) {
        return new String(new char[]{(char) ((type >>> 24) & 0xFF), (char) ((type >>> 16) & 0xFF),
                (char) ((type >>> 8) & 0xFF), (char) (type & 0xFF)});
    }

    public int getSize() {
        return mAtomSize;
    }

    public int getType() {
        return mType;
    }

    public List<Atom> getChildren() {
        return mChildren;
    }

    /**
     * Follows the types down the children, taking the first child of each type. Returns null when
     * a type is missing on the way.
     */
    public Atom find(int... types) {
        Atom atom = this;
        for (int type : types) {
            Atom found = null;
            for (Atom child : atom.mChildren) {
                if (child.mType == type) {
                    found = child;
                    break;
                }
            }
            if (found == null) {
                return null;
            }
            atom = found;
        }
        return atom;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(60);
        builder.append(typeName(mType));
        builder.append(": offset:");
        builder.append(mAtomOffset);
        builder.append(", size:");
        builder.append(mAtomSize);
        return builder.toString();
    }

    /**
     * The parser has read the header already: this reads nothing and counts the header bytes.
     */
    public int readData(InputStream stream) throws IOException {
        return mLargeSize ? 16 : 8;
    }

    /**
     * Writes the header, so that the bytes written match the count that readData returns.
     */
    public void writeData(OutputStream stream) throws IOException {
        writeUInt(stream, mLargeSize ? 1 : mAtomSize & 0xFFFFFFFFL);
        writeInt(stream, mType);
        if (mLargeSize) {
            writeUInt(stream, 0);
            writeUInt(stream, mAtomSize & 0xFFFFFFFFL);
        }
    }

    /*== big-endian helpers; each fails with EOFException at the end of the stream ==*/

    protected int readInt(InputStream stream) throws IOException {
        return (readByte(stream) << 24) | (readByte(stream) << 16) | (readByte(stream) << 8) | readByte(stream);
    }

    protected long readUInt(InputStream stream) throws IOException {
        return readInt(stream) & 0xFFFFFFFFL;
    }

    protected long readLong(InputStream stream) throws IOException {
        return (readUInt(stream) << 32) | readUInt(stream);
    }

    protected short readShort(InputStream stream) throws IOException {
        return (short) ((readByte(stream) << 8) | readByte(stream));
    }

    protected void readFully(InputStream stream, byte[] buffer) throws IOException {
        int read = 0;
        while (read < buffer.length) {
            int count = stream.read(buffer, read, buffer.length - read);
            if (count < 0) {
                throw new EOFException("End of atom data");
            }
            read += count;
        }
    }

    protected void writeInt(OutputStream stream, int value) throws IOException {
        stream.write(value >>> 24);
        stream.write(value >>> 16);
        stream.write(value >>> 8);
        stream.write(value);
    }

    protected void writeUInt(OutputStream stream, long value) throws IOException {
        writeInt(stream, (int) value);
    }

    protected void writeShort(OutputStream stream, short value) throws IOException {
        stream.write(value >>> 8);
        stream.write(value);
    }

    private static int readByte(InputStream stream) throws IOException {
        int value = stream.read();
        if (value < 0) {
            throw new EOFException("End of atom data");
        }
        return value;
    }
}
