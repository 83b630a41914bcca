package jp.co.dradania.exilimconnectnext.media.atom;

import java.io.IOException;
import java.io.InputStream;

/**
 * Handler reference: after the version and flags, the component type ("mhlr" in QuickTime, zero in
 * MP4) and the handler type of the track's media ("vide", "soun"...). The names that follow are
 * not read.
 */
public class HdlrAtom extends AtomWithVersionAndFlags {
    private static final String TAG = HdlrAtom.class.getSimpleName();

    public static final int HANDLER_soun = toType("soun");

    private int mComponentType;
    private int mHandlerType;

    public static final Atom.CreateInstance Creator = new Atom.CreateInstance() {
        @Override
        public int getType() {
            return TYPE_hdlr;
        }

        @Override
        public Atom create(long offset, int atomSize, boolean largeSize) {
            return new HdlrAtom(offset, atomSize, largeSize);
        }
    };

    public HdlrAtom(long atomOffset, int atomSize, boolean largeSize) {
        super(atomOffset, atomSize, largeSize);
    }

    public int getHandlerType() {
        return mHandlerType;
    }

    @Override
    public String toString() {
        return super.toString() + ", componentType:" + typeName(mComponentType) + ", handlerType:" + typeName(mHandlerType);
    }

    @Override
    public int readData(InputStream stream) throws IOException {
        int readBytes = super.readData(stream);

        mComponentType = readInt(stream);
        mHandlerType = readInt(stream);
        readBytes += 8;

        return readBytes;
    }
}
