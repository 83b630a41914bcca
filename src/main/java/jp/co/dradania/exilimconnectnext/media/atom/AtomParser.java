package jp.co.dradania.exilimconnectnext.media.atom;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * Reads the atom tree of an MP4/MOV file. Atoms of a known type are made by their class's Creator
 * and read their data; container atoms hold their children; any other atom is skipped. Each atom
 * is logged as it is read.
 */
public class AtomParser {
    private static final String TAG = AtomParser.class.getSimpleName();

    private static final HashMap<Integer, Atom.CreateInstance> CREATORS = new HashMap<Integer, Atom.CreateInstance>();
    static {
        for (Atom.CreateInstance creator : new Atom.CreateInstance[]{StszAtom.Creator, SttsAtom.Creator,
                TkhdAtom.Creator, HdlrAtom.Creator, StsdAtom.Creator, StscAtom.Creator, StcoAtom.Creator,
                StcoAtom.Creator64}) {
            CREATORS.put(creator.getType(), creator);
        }
    }

    private static final int[] CONTAINERS = {Atom.TYPE_moov, Atom.TYPE_trak, Atom.TYPE_mdia,
            Atom.TYPE_minf, Atom.TYPE_stbl};

    private final String mPath;
    private final Atom mRoot = new Atom(0, 0, false);

    public AtomParser(String path) {
        mPath = path;
    }

    /**
     * @throws IOException when the file can't be read, or an atom is shorter than its header or
     *                     runs past its parent (a truncated file)
     */
    public void parse() throws IOException {
        Log.d(TAG, "parse(" + mPath + ")");
        mRoot.mChildren.clear();
        RandomAccessFile file = new RandomAccessFile(mPath, "r");
        try {
            readAtoms(file, mRoot, 0, file.length(), "");
        } finally {
            file.close();
        }
    }

    /** @see Atom#find(int...) */
    public Atom find(int... types) {
        return mRoot.find(types);
    }

    private void readAtoms(RandomAccessFile file, Atom parent, long start, long end, String indent) throws IOException {
        long offset = start;
        // Fewer than 8 bytes left (such as QuickTime's 4-byte terminator) hold no atom
        while (end - offset >= 8) {
            file.seek(offset);
            long size = file.readInt() & 0xFFFFFFFFL;
            int type = file.readInt();
            int headerSize = 8;
            boolean largeSize = false;
            if (size == 1) {
                size = file.readLong();
                headerSize = 16;
                largeSize = true;
            } else if (size == 0) {
                // Up to the end of the file
                size = end - offset;
            }
            if (size < headerSize || size > end - offset) {
                throw new IOException("Atom " + Atom.typeName(type) + " at " + offset + " has size " + size
                        + ", beyond its end at " + end);
            }

            int atomSize = (int) Math.min(size, Integer.MAX_VALUE);
            Atom.CreateInstance creator = CREATORS.get(type);
            Atom atom = creator != null ? creator.create(offset, atomSize, largeSize) : new Atom(offset, atomSize, largeSize);
            atom.mType = type;
            if (creator != null) {
                // The data is read into memory, so that an atom reads no further than its end
                byte[] data = new byte[(int) (size - headerSize)];
                file.readFully(data);
                atom.readData(new ByteArrayInputStream(data));
            }
            Log.d(TAG, indent + atom);
            parent.mChildren.add(atom);
            for (int container : CONTAINERS) {
                if (type == container) {
                    readAtoms(file, atom, offset + headerSize, offset + size, indent + "  ");
                }
            }
            offset += size;
        }
    }
}
